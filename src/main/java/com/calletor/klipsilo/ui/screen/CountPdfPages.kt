package com.calletor.klipsilo.ui.screen

import com.calletor.klipsilo.ui.components.pdfPageCount

private suspend fun countPdfPages(filePath: String): Int {
    return pdfPageCount(filePath)
}
