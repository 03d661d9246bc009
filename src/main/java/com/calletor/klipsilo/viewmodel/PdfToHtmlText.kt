/*
 * Returns the HTML string the repository builds from the PDF at the stored path.
 */
package com.calletor.klipsilo.viewmodel

internal class PdfToHtmlText(
    private val model: ClipboardViewModel,
    private val filePath: String
) {
    suspend operator fun invoke(): String = model.repository.pdfToHtml(filePath)
}
