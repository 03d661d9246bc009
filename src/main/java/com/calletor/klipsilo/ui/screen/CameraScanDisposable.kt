package com.calletor.klipsilo.ui.screen

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.calletor.klipsilo.applyPhonePortraitLock

/**
 * Re-locks the phone to portrait and recycles the held bitmap, once this screen
 * leaves composition.
 */
internal class CameraScanDisposable(
    private val activity: Activity?,
    private val capturedBitmapState: MutableState<Bitmap?>,
) : DisposableEffectResult {
    override fun dispose() {
        // When activity is null, only the held bitmap is freed.
        activity?.applyPhonePortraitLock()
        capturedBitmapState.value?.recycle()
    }
}
