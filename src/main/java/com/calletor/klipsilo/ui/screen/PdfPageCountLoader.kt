package com.calletor.klipsilo.ui.screen

import com.calletor.klipsilo.ui.components.pdfPageCount

/**
 * Total page count of the PDF at [path].
 */
internal fun loadPdfPageCount(path: String): Int = pdfPageCount(path)
