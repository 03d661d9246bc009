/*
 * Calls the same repository page QR scan as scanPdfPageQrAction and returns its strings.
 */
package com.calletor.klipsilo.viewmodel

internal suspend fun ClipboardViewModel.scanPdfPageQrToEditorResults(filePath: String, pageIndex: Int): List<String> =
    repository.scanPdfPageForQr(filePath, pageIndex)
