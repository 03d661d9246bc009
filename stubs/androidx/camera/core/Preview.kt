// Stand-in for CameraX's androidx.camera.core.Preview under Robolectric (see
// lifecycle/ProcessCameraProvider.kt): a preview that shows nothing.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {}

    interface SurfaceProvider

    class Builder {
        fun build(): Preview = Preview()
    }
}
