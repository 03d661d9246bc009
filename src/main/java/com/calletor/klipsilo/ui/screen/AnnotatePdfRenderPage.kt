/*
 * Renders the PDF page that the shared index state selects into a bitmap through renderPdfPage.
 */
package com.calletor.klipsilo.ui.screen

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState

import com.calletor.klipsilo.ui.components.renderPdfPage

/**
 * A null result from renderPdfPage is returned as is.
 */
internal suspend fun loadRenderedPage(filePath: String, pageIndex: MutableIntState): Bitmap? =
    renderPdfPage(filePath, 1600, pageIndex.intValue)
