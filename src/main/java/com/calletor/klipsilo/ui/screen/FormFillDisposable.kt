package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.calletor.klipsilo.viewmodel.ClipboardViewModel

/**
 * [androidx.compose.runtime.DisposableEffect] onDispose handler: clears the
 * form fields and recycles the page Bitmap.
 */
class FormFillDisposable(
    private val viewModel: ClipboardViewModel,
    private val pageBitmap: MutableState<Bitmap?>
) : DisposableEffectResult {

    override fun dispose() {
        viewModel.clearFormFields()
        // Skipped when no page is rendered; once recycled, this Bitmap can no longer be drawn.
        pageBitmap.value?.recycle()
    }
}
