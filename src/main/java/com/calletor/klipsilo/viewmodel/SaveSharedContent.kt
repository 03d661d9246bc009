/*
 * Saves content shared into the app. The stream part (an image, PDF or file Uri) and the text part
 * are each saved on the IO dispatcher. Their outcomes are merged into one toast, and the list
 * scrolls on success.
 */
package com.calletor.klipsilo.viewmodel

import android.net.Uri

import com.calletor.klipsilo.data.repository.SaveClipResult

import kotlinx.coroutines.withContext

internal class SaveSharedContent(
    private val viewModel: ClipboardViewModel,
    private val hasStream: Boolean,
    private val hasText: Boolean,
    private val imageUri: Uri?,
    private val pdfUri: Uri?,
    private val fileUri: Uri?,
    private val text: String?,
) {
    suspend fun run() {
        val results = mutableListOf<SaveClipResult>()
        if (hasStream) {
            results.add(withContext(viewModel.ioDispatcher) { SaveSharedContentUri(viewModel, imageUri, pdfUri, fileUri).run() })
        }
        if (hasText) {
            results.add(withContext(viewModel.ioDispatcher) { SaveSharedContentText(viewModel, text).run() })
        }
        // Report aggregate result: prefer Saved if any succeeded, then TooLarge
        val aggregated = when {
            // If neither flag is set, the list is empty and the outcome falls to Failed. A Saved
            // stream with Failed text still counts as Saved.
            results.any { it == SaveClipResult.Saved } -> SaveClipResult.Saved
            results.any { it == SaveClipResult.TooLarge } -> SaveClipResult.TooLarge
            else -> SaveClipResult.Failed
        }
        viewModel.toast(viewModel.localizedString(viewModel.toastForSave(aggregated)))
        // Only a successful save scrolls the list; TooLarge and Failed leave it in place.
        if (aggregated == SaveClipResult.Saved) viewModel.triggerScrollToTop()
    }
}
