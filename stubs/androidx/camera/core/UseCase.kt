// Stand-in for CameraX's androidx.camera.core.UseCase under Robolectric (see
// lifecycle/ProcessCameraProvider.kt): the common type of Preview and ImageCapture.
package androidx.camera.core

abstract class UseCase
