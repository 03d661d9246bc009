/*
 * Sends a copy of the entry that points at filePath to saveDocxFileAsPdf and returns its nullable
 * Long.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun ClipboardViewModel.convertDocxFileToPdfId(entry: ClipboardEntry, filePath: String): Long? {
    return repository.saveDocxFileAsPdf(entry.copy(filePath = filePath))
}
