package com.calletor.klipsilo.ui.screen

import com.calletor.klipsilo.ui.components.pdfPageCount

/**
 * Counts the pages of the PDF at [filePath].
 */
internal class PdfPageCountTask(private val filePath: String) {
    /**
     * Calls pdfPageCount on every invocation; the count is not cached.
     */
    operator fun invoke(): Int = pdfPageCount(filePath)
}
