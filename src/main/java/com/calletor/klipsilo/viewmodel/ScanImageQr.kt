/*
 * Returns the strings the repository finds when it scans the image file at filePath for QR codes.
 */
package com.calletor.klipsilo.viewmodel

internal class ScanImageQr(
    private val viewModel: ClipboardViewModel,
    private val filePath: String,
) {
    suspend fun run(): List<String> = viewModel.repository.scanImageForQr(filePath)
}
