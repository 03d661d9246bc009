/*
 * Persists the text through the view model, then saves the body as a file and returns the
 * repository's Long.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal class TextToFileNewId(
    private val model: ClipboardViewModel,
    private val entry: ClipboardEntry,
    private val body: String
) {
    suspend operator fun invoke(): Long {
        // This call must come first, because its result is the preview handed to saveTextAsFile.
        val effectivePreview = model.persistText(entry, body)
        return model.repository.saveTextAsFile(body, effectivePreview)
    }
}
