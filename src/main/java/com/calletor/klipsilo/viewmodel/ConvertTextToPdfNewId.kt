/*
 * Persists the text, then saves it as a PDF through the repository, returning the repository's
 * Long result.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun ClipboardViewModel.convertTextToPdfNewId(
    entry: ClipboardEntry,
    body: String,
    fontSizePt: Float?,
    lineSpacing: Float?
): Long {
    val effectivePreview = persistText(entry, body)
    // A blank preview on the entry is replaced by the persisted preview for the PDF.
    val entryForPdf = if (entry.previewText.isBlank() && effectivePreview.isNotBlank()) {
        entry.copy(previewText = effectivePreview)
    } else {
        entry
    }
    return repository.saveTextAsPdf(body, entryForPdf, fontSizePt, lineSpacing)
}
