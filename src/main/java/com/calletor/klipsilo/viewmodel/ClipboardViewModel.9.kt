package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.AppDatabase
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipboardViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val database      = AppDatabase.getInstance(application)
    private val repository    = ClipboardRepository(database.clipboardDao())
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    // ── Media converter state ─────────────────────────────────────

    // True while a long-running file operation is in progress.
    private val _isConverting = MutableStateFlow(false)

    // ── Navigation events ─────────────────────────────────────────

    // Id of a newly created clip that the UI should open.
    private val _navigateToNewClip = MutableStateFlow<Long?>(null)

    // Set when the UI should leave the current screen.
    private val _navigateBack = MutableStateFlow(false)

    // ── PDF operations ────────────────────────────────────────────

    fun ocrCurrentPdfPage(
        entry     : ClipboardEntry,
        pageIndex : Int
    ) {
        // A second request while any file operation is running is ignored, so OCR and saving never
        // overlap.
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Without a file path nothing is done. The finally block still clears the busy
                // flag.
                val filePath = requireFilePath(entry) ?: return@launch
                val text = withContext(ioDispatcher) {
                    extractPdfPageText(filePath, pageIndex)
                }

                // Null or blank text counts as failure, so no empty clip is created.
                if (text.isNullOrBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                } else {
                    // The clip is inserted before the screen is left. With the default argument
                    // this also requests navigation to the new clip.
                    createTextSnip(text)
                    _navigateBack.value = true
                    toast(localizedString(R.string.ocr_page))
                }
            } catch (_: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                // Runs on every exit path: early return, exception or success.
                _isConverting.value = false
            }
        }
    }

    /**
     * Creates a text clipboard entry directly from recognized or extracted text.
     */
    suspend fun createTextSnip(
        text            : String,
        navigateToEntry : Boolean = true
    ): Long {
        // The same value is stored as the id, emitted for navigation and returned to the caller.
        val entryId = System.nanoTime()
        // The label is capped at 100 characters. For example, 150 characters of text give the
        // first 100 plus "...", 103 in all. Text of exactly 100 characters is left as it is.
        val entry = ClipboardEntry(
            id          = entryId,
            contentType = ContentType.TEXT,
            textContent = text,
            label       = text.take(100).let { if (text.length > 100) "$it..." else it },
            timestamp   = System.currentTimeMillis()
        )
        repository.insertEntry(entry)
        triggerScrollToTop()
        if (navigateToEntry) {
            _navigateToNewClip.value = entryId
        }
        return entryId
    }

    // ── Save to downloads ─────────────────────────────────────────

    /**
     * Copies the original file to the public Downloads folder.
     */
    fun saveFileToDownloads(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val success = withContext(ioDispatcher) {
                    saveEntryToDownloads(entry)
                }
                toast(
                    if (success) localizedString(R.string.saved_to_downloads)
                    else localizedString(R.string.clip_save_failed)
                )
            } catch (_: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    fun renameClip(entry: ClipboardEntry, newName: String) {
        // Locked clips are rejected here, before any coroutine or file work starts.
        if (entry.isLocked) {
            toast(localizedString(R.string.clip_is_locked))
            return
        }
        viewModelScope.launch {
            val success = withContext(ioDispatcher) {
                renameEntry(entry, newName)
            }
            toast(if (success) localizedString(R.string.clip_renamed)
            else localizedString(R.string.clip_save_failed))
            // Runs whether or not the rename succeeded.
            triggerScrollToTop()
        }
    }

}
