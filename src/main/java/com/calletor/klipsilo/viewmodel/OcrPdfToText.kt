/*
 * Runs the repository's PDF OCR on the stored path and returns the resulting text.
 */
package com.calletor.klipsilo.viewmodel

internal class OcrPdfToText(
    private val model: ClipboardViewModel,
    private val filePath: String
) {
    suspend operator fun invoke(): String = model.repository.ocrPdfToText(filePath)
}
