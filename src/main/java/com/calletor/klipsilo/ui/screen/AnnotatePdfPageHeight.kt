/*
 * Reads the height in points of the PDF page that the shared index state currently selects.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.MutableIntState

import com.calletor.klipsilo.ui.components.pdfPageHeightPt

/**
 * The index is read once per call, so a later page change needs a new call.
 */
internal suspend fun loadPageHeight(filePath: String, pageIndex: MutableIntState): Float =
    pdfPageHeightPt(filePath, pageIndex.intValue)
