package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipboardViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = ClipboardRepository(app)
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val _isConverting = MutableStateFlow(false)
    private val _navigateToNewClip = MutableStateFlow<Long?>(null)
    private val _recentNewClipId = MutableStateFlow<Long?>(null)
    private val _navigateBack = MutableStateFlow(false)

    /** Persists edited text body and returns the new preview string. */
    internal suspend fun persistText(entry: ClipboardEntry, text: String): String {
        // Re-reads the stored clip so the lock state and preview are current, falling back to the
        // passed entry.
        val current = repository.getClip(entry.id) ?: entry
        // Locked clips are never written; the stored preview is returned unchanged.
        if (current.isLocked) return current.previewText
        // The preview is only set when the stored one is blank, e.g. 150 characters of text give
        // the first 100 plus "...".
        val newPreview = if (current.previewText.isBlank() && text.isNotBlank())
            if (text.length > 100) text.take(100) + "..." else text
        else
            current.previewText
        val updated = current.copy(
            textContent = if (text.isBlank()) null else text,
            previewText = newPreview
        )
        repository.updateClip(updated)
        // Once a clip that had no preview gets non-blank text, it no longer counts as the recent
        // new clip.
        if (current.previewText.isBlank() && text.isNotBlank()) {
            if (_recentNewClipId.value == current.id) _recentNewClipId.value = null
        }
        return newPreview
    }

    fun clearNavigateToNewClip()
    {
        _navigateToNewClip.value = null
    }

    fun convertTextToFile(text: String, entry: ClipboardEntry)
    {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Blank editor text falls back to the stored body.
                val body = if (text.isNotBlank()) text else repository.readTextBody(entry).orEmpty()
                if (body.isBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                    return@launch
                }
                val newId = withContext(ioDispatcher) {
                    repository.saveTextAsFile(entry, body)
                }
                // A non-positive id means the save failed.
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.text_to_txt))
                    _navigateBack.value = true
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                // Runs on every exit, including early returns and exceptions, so the busy flag is
                // always cleared.
                _isConverting.value = false
            }
        }
    }

    fun convertPdfToText(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // A null path ends the conversion here.
                val filePath = requireFilePath(entry) ?: return@launch
                val extracted = withContext(ioDispatcher) {
                    repository.extractPdfText(filePath)
                }
                if (extracted.isNullOrBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                    return@launch
                }
                createTextSnip(extracted)
                toast(localizedString(R.string.pdf_to_text))
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }
}
