package com.calletor.klipsilo.viewmodel

/** Runs OCR on one page of a PDF. */
suspend fun ClipboardViewModel.ocrPdfPageText(filePath: String, pageIndex: Int): String =
    repository.ocrPdfPage(filePath, pageIndex)
