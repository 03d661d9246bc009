package com.calletor.klipsilo.ui.screen

import com.calletor.klipsilo.ui.components.pdfPageCount

/** Returns the total page count for a PDF. */
internal suspend fun countPdfPages(filePath: String): Int {
    // Both the result and any exception from pdfPageCount pass straight to the caller.
    return pdfPageCount(filePath)
}
