// Stand-in for CameraX's androidx.camera.view.PreviewView under Robolectric (see
// core/ImageCapture.kt): a plain empty View, since the stand-in preview shows nothing.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
