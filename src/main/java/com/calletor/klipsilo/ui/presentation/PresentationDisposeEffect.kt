package com.calletor.klipsilo.ui.presentation

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class PresentationDisposeEffect(
    private val view: View,
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // Let the screen time out again and hand brightness back to the system.
        view.keepScreenOn = false

        window?.let { w ->
            val params = w.attributes
            // BRIGHTNESS_OVERRIDE_NONE makes the window follow the system brightness again.
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            // The change takes effect only once the attributes are assigned back to the window.
            w.attributes = params
        }
    }
}
