// Stand-in for CameraX's androidx.camera.core.ImageCapture under Robolectric, where CameraX finds
// no camera: a still capture copies the image file that the run names in the system property
// klipsilo.camera.image into the capture's output file and reports it saved; without the property
// the capture fails through onError, as with no camera.
package androidx.camera.core

import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, imageSavedCallback: OnImageSavedCallback) {
        val source = System.getProperty("klipsilo.camera.image")
        val file = outputFileOptions.file
        try {
            checkNotNull(source) { "no camera image (klipsilo.camera.image)" }
            File(source).copyTo(file, overwrite = true)
            executor.execute { imageSavedCallback.onImageSaved(OutputFileResults(Uri.fromFile(file))) }
        } catch (e: Exception) {
            // 4 is CameraX's ERROR_INVALID_CAMERA.
            executor.execute { imageSavedCallback.onError(ImageCaptureException(4, e.message, e)) }
        }
    }

    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    open class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }
}
