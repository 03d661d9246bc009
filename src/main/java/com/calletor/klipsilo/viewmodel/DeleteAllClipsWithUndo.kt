/*
 * Deletes clips with an undo window: entries are marked pending and removed lazily, then after
 * undoTimeoutMs their files are cleaned up.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun ClipboardViewModel.deleteAllClipsWithUndo(deletable: List<ClipboardEntry>) {
    // Fetch fresh copies from the repository, falling back to the given entry.
    val fullEntries = deletable.map { repository.getClip(it.id) ?: it }
    fullEntries.forEach { pendingDeletes[it.id] = it }
    setUndoOffer(UndoOffer(localizedString(R.string.clips_deleted_count, fullEntries.size)))

    undoMutex.withLock {
        repository.deleteClipsLazy(fullEntries)
    }

    delay(undoTimeoutMs)
    undoMutex.withLock {
        // Files are deleted only for entries still in pendingDeletes and absent from clips.
        val toCleanup = fullEntries.filter { entry ->
            val wasPending = pendingDeletes.remove(entry.id) != null
            wasPending && clips.value.none { it.id == entry.id }
        }
        repository.deleteClipsFiles(toCleanup)
        // Clears the undo offer only once no other deletion is still pending.
        if (pendingDeletes.isEmpty()) {
            setUndoOffer(null)
        }
    }
}
