/*
 * Copies the entry with the given file path and has the repository save that spreadsheet as a PDF.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun ClipboardViewModel.convertXlsxFileToPdfNewId(
    entry: ClipboardEntry,
    filePath: String
): Long {
    val pdfEntry = entry.copy(filePath = filePath)
    return repository.saveXlsxFileAsPdf(pdfEntry)
}
