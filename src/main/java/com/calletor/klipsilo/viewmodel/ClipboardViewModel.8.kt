package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.repository.FormFieldInfo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipboardViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ClipboardApp.getRepository(application)
    private val ioDispatcher: CoroutineDispatcher = ClipboardApp.ioDispatcher

    private val _isConverting = MutableStateFlow(false)

    private val _navigateBack = MutableStateFlow(false)

    private val _formFields = MutableStateFlow<List<FormFieldInfo>?>(null)
    private val _formFieldsLoading = MutableStateFlow(false)

    /**
     * Loading is cleared in the finally block, so it also resets on the early return and when
     * reading fails.
     */
    fun loadFormFields(entry: ClipboardEntry) {
        viewModelScope.launch {
            _formFieldsLoading.value = true
            try {
                // Fall back to the stored clip when the entry itself carries no file path
                val filePath = entry.filePath ?: repository.getClip(entry.id)?.filePath
                if (filePath.isNullOrBlank()) {
                    // An empty list means no fields were found; null means nothing has been loaded
                    // yet.
                    _formFields.value = emptyList()
                    return@launch
                }
                _formFields.value = withContext(ioDispatcher) { readFormFields(filePath) }
            } finally {
                _formFieldsLoading.value = false
            }
        }
    }

    /**
     * Returns to the not-loaded state so the next entry does not show stale fields.
     */
    fun clearFormFields() {
        _formFields.value = null
        _formFieldsLoading.value = false
    }

    fun fillForm(entry: ClipboardEntry, values: Map<String, String>) {
        // A second fill or page save is ignored while one is running; the flag is shared with
        // savePdfPages.
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // A null path ends the coroutine quietly, and the finally block still clears the
                // flag.
                val filePath = requireFilePath(entry) ?: return@launch

                val newClipId = withContext(ioDispatcher) {
                    saveFormClip(filePath, entry, values)
                }

                // Only a positive id counts as a saved clip; zero or below shows the failure
                // toast.
                if (newClipId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.form_filled))
                    _navigateBack.value = true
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

    fun savePdfPages(entry: ClipboardEntry, pageOrder: List<Int>) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch

                val newClipId = withContext(ioDispatcher) {
                    savePdfClip(filePath, entry, pageOrder)
                }

                if (newClipId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pages_saved))
                    _navigateBack.value = true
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

    suspend fun renderTextPreview(text: String, fontSizePt: Float, lineSpacing: Float): List<Bitmap> =
        withContext(ioDispatcher) { repository.previewTextAsPdf(text, fontSizePt, lineSpacing) }
}
