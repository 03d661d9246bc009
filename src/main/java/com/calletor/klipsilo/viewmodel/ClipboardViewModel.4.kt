package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipboardViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    // ── Clip actions ──────────────────────────────────────────────────────────

    fun combineToPdf(entries: List<ClipboardEntry>) {
        if (entries.size < 2) return
        // The first entry's content type is used for the whole combined PDF.
        val commonType = entries.first().contentType
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val pdfId = withContext(ioDispatcher) {
                    newId(commonType, entries)
                }
                // Only a positive id counts as saved; zero or negative is reported as failure.
                if (pdfId > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.combine_to_pdf))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                // Cleared on every path, including exceptions, so later conversions are not
                // blocked.
                _isConverting.value = false
            }
        }
    }

    /** Multi-select variant: combine 2+ selected clips into one PDF. */
    fun combineSelectedToPdf() {
        // Keeps the order of the selected ids and drops ids no longer in the clip list, so the
        // size check counts only existing clips.
        val ordered = _shareSelectedIds.value
            .mapNotNull { id -> clips.value.firstOrNull { it.id == id } }
        if (ordered.size < 2) return
        val selectionType = _shareSelectionType.value
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val pdfId = withContext(ioDispatcher) {
                    newId(selectionType, ordered)
                }
                if (pdfId > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.combine_to_pdf))
                    // The selection is cleared only after a successful save, so a failed combine
                    // keeps it for another try.
                    clearShareSelection()
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    fun convertPdfToImages(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Returning here without a path still runs the finally block, so the flag is
                // cleared and no toast is shown.
                val path = requireFilePath(entry) ?: return@launch
                val count = withContext(ioDispatcher) {
                    countImages(path, entry)
                }
                // Zero images produced is reported as failure.
                if (count > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_to_image))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }
}
