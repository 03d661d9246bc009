/*
 * Returns the repository's scanned link items for the PDF at filePath, unchanged.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.repository.ScannedItem

internal suspend fun ClipboardViewModel.scanPdfLinksAction(filePath: String): List<ScannedItem> =
    repository.scanPdfForLinks(filePath)
