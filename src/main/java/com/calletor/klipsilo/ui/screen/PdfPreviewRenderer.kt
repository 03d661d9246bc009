package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import com.calletor.klipsilo.ui.components.renderPdfPage

/** Renders the current PDF page to a bitmap for preview display. */
internal suspend fun renderPdfPreview(filePath: String, pageIndex: MutableIntState): Bitmap? {
    // The page index is read once per call, so a later page change needs another render.
    return renderPdfPage(
        filePath,
        2200,
        pageIndex.intValue
    )
}
