package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.repository.SaveClipResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class ClipboardViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ClipboardRepository(application)

    fun deleteClipWithUndo(entry: ClipboardEntry) {
        if (entry.isLocked) {
            toast(localizedString(R.string.clip_is_locked))
            return
        }
        viewModelScope.launch {
            // Re-read the stored record, falling back to the passed entry if none is found, so a
            // lock set since the list was drawn still blocks deletion.
            val full = repository.getClip(entry.id) ?: entry
            if (full.isLocked) {
                toast(localizedString(R.string.clip_is_locked))
                return@launch
            }
            // Keyed by id, so deleting the same clip twice keeps one pending entry.
            pendingDeletes[full.id] = full
            setUndoOffer(UndoOffer(localizedString(R.string.clip_deleted)))
            undoMutex.withLock { repository.deleteClipLazy(full) }
            kotlinx.coroutines.delay(undoTimeoutMs)
            undoMutex.withLock {
                // A null result means undoDelete already took this clip, so its file is kept.
                if (pendingDeletes.remove(full.id) != null) {
                    // Not undone and no longer listed: the stored file can be removed.
                    if (clips.value.none { it.id == full.id }) {
                        repository.deleteClipFile(full)
                    }
                }
                // Other deletes may still be inside their own undo window; the offer stays until
                // the last one ends.
                if (pendingDeletes.isEmpty()) setUndoOffer(null)
            }
        }
    }

    fun deleteClipsByType(type: ContentType): Int {
        val batch = clips.value.filter { it.contentType == type }
        if (batch.isEmpty()) return 0
        // Locked clips are skipped; the toast shows only when every match is locked, and the
        // returned count covers only the unlocked ones.
        val deletable = batch.filterNot { it.isLocked }
        if (deletable.isEmpty()) {
            toast(localizedString(R.string.clip_is_locked))
            return 0
        }
        viewModelScope.launch { deleteClipsByTypeBatch(deletable) }
        return deletable.size
    }

    fun deleteAllClipsWithUndo(): Int {
        val batch = clips.value.toList()
        if (batch.isEmpty()) return 0
        val deletable = batch.filterNot { it.isLocked }
        if (deletable.isEmpty()) {
            toast(localizedString(R.string.clip_is_locked))
            return 0
        }
        viewModelScope.launch { deleteAllClipsWithUndoBatch(deletable) }
        return deletable.size
    }

    fun deleteClip(entry: ClipboardEntry) {
        if (entry.isLocked) {
            toast(localizedString(R.string.clip_is_locked))
            return
        }
        viewModelScope.launch {
            repository.deleteClip(entry)
        }
    }

    fun undoDelete(): Boolean {
        // Returns true once something is pending; the locked block checks again, since a timeout
        // may empty the map first.
        if (pendingDeletes.isEmpty()) return false
        viewModelScope.launch {
            val restored = undoMutex.withLock {
                val snapshot = pendingDeletes.values.toList()
                pendingDeletes.clear()
                if (snapshot.isEmpty()) false else {
                    repository.undeleteClips(snapshot)
                    setUndoOffer(null)
                    true
                }
            }
            if (restored) {
                toast(localizedString(R.string.clip_restored))
            }
        }
        return true
    }

    fun deleteAllClips() {
        viewModelScope.launch {
            repository.deleteAllClips()
            toast(localizedString(R.string.all_deleted))
        }
    }

    fun clearToast() {
        _toastMessage.value = null
    }

    /**
     * Maps a save result to a string resource for the toast; successRes lets callers pick the
     * success text.
     */
    private fun toastForSave(
        result: SaveClipResult,
        successRes: Int = R.string.clip_saved
    ): Int = when (result) {
        SaveClipResult.Saved -> successRes
        SaveClipResult.TooLarge -> R.string.file_too_large
        SaveClipResult.Failed -> R.string.clip_save_failed
    }

    companion object

}
