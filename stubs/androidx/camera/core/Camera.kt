// Stand-in for CameraX's androidx.camera.core.Camera under Robolectric (see
// lifecycle/ProcessCameraProvider.kt): what bindToLifecycle returns; the app uses none of it.
package androidx.camera.core

interface Camera
