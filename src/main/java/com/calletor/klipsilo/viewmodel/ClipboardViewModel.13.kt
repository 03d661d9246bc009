package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.LocaleHelper
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.model.ClipboardEntryType
import com.calletor.klipsilo.data.model.MediaType
import com.calletor.klipsilo.data.repository.PdfAnnotation
import com.calletor.klipsilo.data.repository.PdfStroke
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ClipboardViewModel(application: Application) : AndroidViewModel(application) {
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val _isConverting = MutableStateFlow(false)
    private val _navigateBack = MutableStateFlow(false)

    fun extractPdfPageImages(entry: ClipboardEntry, pageIndex: Int) {
        // This check and the finally reset make one conversion, save or duplicate run at a time.
        // Any call made while the flag is set is dropped silently.
        if (_isConverting.value) {
            return
        }
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // A return here still runs the finally block, so the busy flag is cleared.
                val filePath = requireFilePath(entry) ?: return@launch
                val imageCount = withContext(ioDispatcher) {
                    MediaType.PDF.extractPdfPageImages(
                        filePath, entry.originalFilename, repository, pageIndex
                    )
                }
                // Zero extracted images counts as a failure, not as an empty success.
                if (imageCount > 0) {
                    triggerScrollToTop()
                    val msg = LocaleHelper.applyLocale(getApplication<Application>())
                        .getString(R.string.images_extracted_count, imageCount)
                    toast(msg)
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

    fun saveAnnotatedPdf(entry: ClipboardEntry, annotations: List<PdfAnnotation>, strokes: List<PdfStroke> = emptyList()) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                val newEntry = withContext(ioDispatcher) {
                    MediaType.PDF.saveAnnotatedPdf(
                        filePath, entry.originalFilename, annotations, strokes, repository
                    )
                }
                // Navigation back happens only after a positive insert result. On failure the user
                // stays on the screen.
                if (newEntry > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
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

    /**
     * Duplicate a clip entry (all types): copies file data on disk and inserts a new DB entry.
     */
    fun duplicateClip(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val newEntry = withContext(ioDispatcher) {
                    val filesDir = getApplication<Application>().filesDir
                    val filePath = entry.filePath
                    var newFilePath: String? = null
                    if (filePath != null) {
                        val srcFile = File(filePath)
                        // A missing source file is not an error: a non-text entry is still
                        // inserted, just with a null file path.
                        if (srcFile.exists()) {
                            val targetDir = when (entry.type) {
                                ClipboardEntryType.IMAGE -> File(filesDir, "img")
                                ClipboardEntryType.FILE -> File(filesDir, "file")
                                ClipboardEntryType.TEXT -> null
                            }
                            if (targetDir != null) {
                                targetDir.mkdirs()
                                // The prefix before the first "_" is kept and the current millis
                                // are inserted after it, so "1700_a.png" becomes
                                // "1700_<now>_a.png". With no "_", the whole name is the prefix
                                // and the result is "<name>_<now>".
                                val timestamp = srcFile.name.substringBefore("_")
                                val newFileName = "${timestamp}_${System.currentTimeMillis()}" +
                                    "${srcFile.name.substringAfter(timestamp)}"
                                val destFile = File(targetDir, newFileName)
                                // If the target name already exists this throws, and the outer
                                // catch reports a save failure instead of replacing the file.
                                srcFile.copyTo(destFile, overwrite = false)
                                newFilePath = destFile.name
                            }
                        }
                    }
                    // Text entries keep their content in the database, so no file is copied and
                    // the file path is ignored.
                    if (entry.type == ClipboardEntryType.TEXT) {
                        repository.insertText(entry.content)
                    } else {
                        repository.insert(
                            type = entry.type,
                            content = entry.content,
                            filePath = newFilePath,
                            originalFilename = entry.originalFilename
                        )
                    }
                }
                if (newEntry > 0) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.clip_duplicated))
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
     * Combine multiple text clips into a single new text clip.
     */
    fun combineTextClips(entries: List<ClipboardEntry>) {
        // Fewer than two clips give nothing to combine. This path does not use the busy flag.
        if (entries.size < 2) return
        viewModelScope.launch {
            try {
                // Clips are separated by one blank line. All-empty contents still give only
                // newlines, e.g. "\n\n" for two clips, which the blank check rejects.
                val combinedContent = entries.joinToString("\n\n") { it.content }
                if (combinedContent.isBlank()) {
                    toast(localizedString(R.string.clip_save_failed))
                    return@launch
                }
                val newId = repository.insertText(combinedContent)
                if (newId > 0) {
                    toast(localizedString(R.string.clip_combined, entries.size))
                    _navigateBack.value = true
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            }
        }
    }

}
