package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState

import com.calletor.klipsilo.ui.components.renderPdfPage

/**
 * Renders the page currently held in [pageIndex] from the PDF at [path],
 * 1800 pixels wide.
 */
internal fun loadPdfPageBitmap(path: String, pageIndex: MutableIntState): Bitmap? =
    renderPdfPage(path, 1800, pageIndex.intValue)
