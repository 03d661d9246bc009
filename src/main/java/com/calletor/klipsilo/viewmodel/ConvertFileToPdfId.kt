/*
 * Sends a copy of the entry that points at filePath to saveTextFileAsPdf and returns its nullable
 * Long.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun ClipboardViewModel.convertFileToPdfId(entry: ClipboardEntry, filePath: String): Long? {
    return repository.saveTextFileAsPdf(entry.copy(filePath = filePath))
}
