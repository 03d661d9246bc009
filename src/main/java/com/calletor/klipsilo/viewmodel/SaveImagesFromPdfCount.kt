/*
 * Asks the repository to save images from the PDF at the stored path for the entry, returning the
 * Int it reports.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal class SaveImagesFromPdfCount(
    private val model: ClipboardViewModel,
    private val filePath: String,
    private val entry: ClipboardEntry
) {
    suspend operator fun invoke(): Int = model.repository.saveImagesFromPdf(filePath, entry)
}
