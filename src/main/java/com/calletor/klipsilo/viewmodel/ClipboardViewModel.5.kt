package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.repository.isProbablyBinary
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// This file holds one section of the view model: the flows that convert a clip's
// file or text into a new text clip or a PDF, and the reset of the back-navigation flag.
// Members used here but declared in other sections:
//   fun localizedString(resId: Int, vararg formatArgs: Any?): String
//   fun toast(s: String)
//   private suspend fun requireFilePath(entry: ClipboardEntry): String?
//   fun triggerScrollToTop()
@HiltViewModel
class ClipboardViewModel @Inject constructor(
    application: Application,
    internal val repository: ClipboardRepository
) : AndroidViewModel(application) {

    internal val ioDispatcher: CoroutineDispatcher = kotlinx.coroutines.Dispatchers.IO

    private val _isConverting = MutableStateFlow(false)

    private val _navigateToNewClip = MutableStateFlow(-1L)

    private val _navigateBack = MutableStateFlow(false)

    fun convertFileToText(entry: ClipboardEntry) {
        // This flag is shared with convertTextToPdf, so a request is dropped while a conversion of
        // either kind is running.
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                val file = java.io.File(filePath)
                val ext = file.extension.lowercase()

                // Enforce safety guards: extractable formats bypass binary/size checks
                val extractable = ext in setOf("docx", "xlsx", "rtf")
                if (ext !in textExtensions && !extractable) {
                    if (file.length() > 2 * 1024 * 1024) {
                        toast(localizedString(R.string.clip_save_failed)); return@launch
                    }
                    // Reached only for unlisted extensions of at most 2 MB. Such a file is read as
                    // text only if this check passes.
                    if (file.isProbablyBinary()) {
                        toast(localizedString(R.string.clip_save_failed)); return@launch
                    }
                }
                // For non-extractable formats, reject files over 2 MB
                if (!extractable && file.length() > 2 * 1024 * 1024) {
                    toast(localizedString(R.string.clip_save_failed)); return@launch
                }

                // Read content on the IO dispatcher
                val content = withContext(ioDispatcher) {
                    when (ext) {
                        "docx" -> {
                            val bytes = file.readBytes()
                            com.calletor.klipsilo.data.repository.OoxmlTextExtractor.extractDocx(bytes)
                        }
                        "xlsx" -> com.calletor.klipsilo.data.repository.OoxmlTextExtractor.extractXlsx(filePath)
                        "rtf"  -> com.calletor.klipsilo.data.repository.OoxmlTextExtractor.extractRtf(file.readText(Charsets.ISO_8859_1))
                        else   -> file.readText()
                    }
                }

                // An empty file, or an extractor result that is null or blank, ends with the
                // failure toast and no clip.
                if (content.isNullOrBlank()) {
                    toast(localizedString(R.string.clip_save_failed)); return@launch
                }

                // Persist as a new TEXT clip
                val newId = System.nanoTime()
                val newEntry = ClipboardEntry(
                    id = newId,
                    contentType = ContentType.TEXT,
                    content = content,
                    filePath = null,
                    summary = if (content.length > 100) content.take(100) + "..." else content,
                    timestamp = System.currentTimeMillis()
                )
                repository.insertEntry(newEntry)
                // The same nanoTime value is the new clip's id. This flow starts at -1.
                _navigateToNewClip.value = newId
                triggerScrollToTop()
                toast(localizedString(R.string.file_to_text))
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                // Cleared in finally so that early returns and exceptions also release the guard.
                _isConverting.value = false
            }
        }
    }

    fun convertTextToPdf(text: String, entry: ClipboardEntry, fontSizePt: Float? = null, lineSpacing: Float? = null, navigateBack: Boolean = true) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // Fall back to the stored body when no text was passed in
                val body = if (text.isBlank()) repository.readTextBody(entry) ?: "" else text
                if (body.isBlank()) { toast(localizedString(R.string.clip_save_failed)); return@launch }
                val newId = withContext(ioDispatcher) {
                    textToPdfId(entry, body, fontSizePt, lineSpacing)
                }
                // A non-positive id from textToPdfId counts as failure.
                if (newId > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.text_to_pdf))
                    if (navigateBack) _navigateBack.value = true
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

    /**
     * A StateFlow ignores setting the same value again, so the flag must be reset to false before
     * a later conversion can signal again.
     */
    fun clearNavigateBack() { _navigateBack.value = false }

    companion object {
        /** Extensions treated as plain text. */
        private val textExtensions = setOf(
            "txt", "md", "json", "xml", "csv", "html", "log", "properties", "yaml", "yml"
        )
    }
}
