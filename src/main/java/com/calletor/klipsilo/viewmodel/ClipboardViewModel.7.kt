package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.repository.FormFieldInfo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipboardViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository = ClipboardRepository(application)
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    // ── Detected form fields ─────────────────────────────────────────────────
    private val _formFields = MutableStateFlow<List<FormFieldInfo>>(emptyList())
    val formFields: StateFlow<List<FormFieldInfo>> = _formFields.asStateFlow()
    private val _formFieldsLoading = MutableStateFlow(false)
    val formFieldsLoading: StateFlow<Boolean> = _formFieldsLoading.asStateFlow()

    // ── PDF / HTML conversion ────────────────────────────────────────────────
    private val _isConverting = MutableStateFlow(false)

    // Id of a freshly created clip (PDF→HTML) to navigate to.
    private val _navigateToNewClip = MutableStateFlow<Long?>(null)

    /** Converts a PDF clip to HTML in the background and saves the result as a new text clip. */
    fun convertPdfToHtml(entry: ClipboardEntry) {
        // The flag is shared by both conversions, so a request made while either one is running is
        // ignored.
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Returning here still runs the finally block, so the flag is cleared.
                val filePath = requireFilePath(entry) ?: return@launch
                val htmlText = withContext(ioDispatcher) { convertPdfFileToHtml(filePath) }

                // A null or blank result counts as a failure, and nothing is saved.
                if (htmlText.isNullOrBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                    return@launch
                }

                // The id is chosen before saving so that the same value can be used for
                // navigation.
                val newId = System.nanoTime()
                // The preview is cut to 60 characters before formatting, and the formatted text is
                // capped at 100.
                val newEntry = ClipboardEntry(
                    id = newId,
                    type = ContentType.TEXT,
                    content = htmlText,
                    filePath = null,
                    previewText = localizedString(R.string.html_from, entry.previewText.take(60)).take(100),
                    timestamp = System.currentTimeMillis()
                )
                withContext(ioDispatcher) { repository.saveNewEntry(newEntry) }
                // This is set only after the save has finished, so navigation targets a stored
                // clip.
                _navigateToNewClip.value = newId
                triggerScrollToTop()
                toast(localizedString(R.string.html_created))
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                // The flag is reset on every path: success, early return or exception.
                _isConverting.value = false
            }
        }
    }

    /**
     * Converts an HTML text clip to a PDF clip: reads the full text and saves it
     * as a new entry under a new id.
     */
    fun convertHtmlToPdf(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val html = repository.readTextBody(entry)
                // If no stored clip is found, the passed entry is used, with its content replaced
                // by the full text.
                val base = repository.getClip(entry.id) ?: entry
                val htmlClip = base.copy(content = html)
                val newId = withContext(ioDispatcher) { repository.assignNewId(htmlClip) }
                // A non-positive id is treated as a failed save.
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.html_to_pdf_done))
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
