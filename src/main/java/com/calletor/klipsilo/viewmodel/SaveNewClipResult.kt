package com.calletor.klipsilo.viewmodel

import android.net.Uri

import com.calletor.klipsilo.data.repository.SaveClipResult

/** Saves a new clip from the given text or URIs and returns the result. */
suspend fun ClipboardViewModel.saveNewClipResult(
    text: String?,
    imageUri: Uri?,
    pdfUri: Uri?,
    fileUri: Uri?,
): SaveClipResult = repository.saveNewClip(text, imageUri, pdfUri, fileUri)
