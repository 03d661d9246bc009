// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider under Robolectric, where
// CameraX finds no camera: a provider that is ready at once and binds use cases to nothing. The
// stand-in ImageCapture (core/ImageCapture.kt) delivers the photo.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera =
        object : Camera {}

    fun unbindAll() {}

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(ProcessCameraProvider()) }
    }
}
