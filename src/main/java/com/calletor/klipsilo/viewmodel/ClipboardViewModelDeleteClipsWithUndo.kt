package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Marks [deletable] as soft-deleted (through the undo window) and, once the window
 * expires without an undo, hard-deletes their files. The full entries are loaded
 * from the repository before taking [ClipboardViewModel.undoMutex]; the
 * mark-delete writes run inside the mutex.
 */
internal suspend fun deleteClipsWithUndo(deletable: List<ClipboardEntry>, model: ClipboardViewModel) {
    // Falls back to the passed entry when the repository returns null, so every id is still marked
    // and counted.
    val fullEntries = deletable.map { entry ->
        model.repository.getClip(entry.id) ?: entry
    }

    // Mark all as pending-delete and show a single undo snackbar
    fullEntries.forEach { model.pendingDeletes[it.id] = it }
    model.setUndoOffer(UndoOffer(model.localizedString(R.string.clips_deleted_count, fullEntries.size)))

    // Soft-delete: only mark as deleted
    model.undoMutex.withLock {
        model.repository.deleteClipsLazy(fullEntries)
    }

    // Wait for undo window
    delay(model.undoTimeoutMs)

    // Under a single undoMutex acquisition, clear the pending marks and delete the
    // files of clips that are still pending and not shown in the clip list again.
    model.undoMutex.withLock {
        // remove() runs first for every entry, so all pending marks clear; a file is deleted only
        // if its mark survived (no undo) and it is absent from the list.
        val toDelete = fullEntries.filter { entry ->
            model.pendingDeletes.remove(entry.id) != null &&
                model.clips.value.none { c -> c.id == entry.id }
        }
        model.repository.deleteClipsFiles(toDelete)
        // Keeps the snackbar while another batch still has pending deletes.
        if (model.pendingDeletes.isEmpty()) model.setUndoOffer(null)
    }
}
