/*
 * Renders pages 0 until count of the file one after another, and each entry's originalIndex is its
 * position in the PDF.
 */
package com.calletor.klipsilo.ui.screen

import com.calletor.klipsilo.ui.components.renderPdfPage

internal suspend fun renderPdfPages(count: Int, filePath: String): List<PdfPageEntry> {
    // A count of zero or less gives an empty list.
    return (0 until count).map { i ->
        PdfPageEntry(originalIndex = i, bitmap = renderPdfPage(filePath, 400, i))
    }
}
