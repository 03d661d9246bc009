/*
 * Saves shared content given as an image, PDF or file Uri as a new clip. The three Uris are passed
 * through as given, with text null.
 */
package com.calletor.klipsilo.viewmodel

import android.net.Uri

import com.calletor.klipsilo.data.repository.SaveClipResult

internal class SaveSharedContentUri(
    private val viewModel: ClipboardViewModel,
    private val imageUri: Uri?,
    private val pdfUri: Uri?,
    private val fileUri: Uri?,
) {
    suspend fun run(): SaveClipResult =
        viewModel.repository.saveNewClip(text = null, imageUri = imageUri, pdfUri = pdfUri, fileUri = fileUri)
}
