/*
 * Saves an edited clip through the repository and shows a localized toast for success or failure.
 * Text and URL edits are merged onto the stored record first; other types are saved as given.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun ClipboardViewModel.updateClip(entry: ClipboardEntry) {
    try {
        // Text and URL clips are merged onto the stored record; fields missing from the edit keep their stored values.
        val toSave = if (entry.contentType == ContentType.TEXT || entry.contentType == ContentType.URL) {
            // If no stored clip exists, the edit merges onto itself and is saved unchanged.
            val existing = repository.getClip(entry.id) ?: entry
            existing.copy(
                textContent = entry.textContent ?: existing.textContent,
                filePath = entry.filePath ?: existing.filePath,
                previewText = entry.previewText.ifBlank { existing.previewText },
                timestamp = entry.timestamp,
                isPinned = entry.isPinned,
                isLocked = entry.isLocked,
                latitude = entry.latitude ?: existing.latitude,
                longitude = entry.longitude ?: existing.longitude
            )
        } else {
            entry
        }
        repository.updateClip(toSave)
        toast(localizedString(R.string.clip_saved))
    } catch (_: Exception) {
        // Catches failures from both the lookup and the save, so neither reaches the caller.
        toast(localizedString(R.string.clip_save_failed))
    }
}
