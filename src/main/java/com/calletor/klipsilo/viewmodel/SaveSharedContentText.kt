/*
 * Saves a string as a new text-only clip by calling the repository with every Uri argument null.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.repository.SaveClipResult

internal class SaveSharedContentText(
    private val viewModel: ClipboardViewModel,
    private val text: String?,
) {
    suspend fun run(): SaveClipResult =
        viewModel.repository.saveNewClip(text = text, imageUri = null, pdfUri = null, fileUri = null)
}
