/*
 * Returns the repository's QR strings for one page of a PDF, unchanged.
 */
package com.calletor.klipsilo.viewmodel

internal suspend fun ClipboardViewModel.scanPdfPageQrAction(filePath: String, pageIndex: Int): List<String> =
    repository.scanPdfPageForQr(filePath, pageIndex)
