package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** DisposableEffect result used to recycle preview bitmaps when the preview is dismissed. */
internal class PreviewPagesDisposer(private val previewPagesState: MutableState<List<Bitmap>?>) : DisposableEffectResult {
    override fun dispose() {
        // Nulled after recycling, so a second dispose finds nothing to recycle and no reader gets
        // recycled bitmaps.
        previewPagesState.value?.forEach { it.recycle() }
        previewPagesState.value = null
    }
}
