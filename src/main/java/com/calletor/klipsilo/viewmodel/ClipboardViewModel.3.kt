package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.repository.SaveClipResult
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Excerpt of ClipboardViewModel: this part holds the actions that copy text, save clips
// from QR codes, scanned text and images, create empty clips and convert images to PDF.
// Used here, declared in other parts:
//   fun localizedString(resId: Int, vararg formatArgs: Any): String
//   fun toast(s: String)
//   suspend fun getClip(id: Long): ClipboardEntry?
//   private suspend fun requireFilePath(entry: ClipboardEntry): String?
//   suspend fun createTextSnip(text: String, navigate: Boolean): Long
//   private fun toastForSave(result: SaveClipResult, successRes: Int): Int
class ClipboardViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var repository: ClipboardRepository
    private lateinit var ioDispatcher: CoroutineDispatcher
    private lateinit var clipboardManager: ClipboardManager
    private val _isConverting = MutableStateFlow(false)

    lateinit var clips: StateFlow<List<ClipboardEntry>>
        private set

    // Emits the ID of a newly created clip so the UI can navigate to it
    private val _navigateToNewClip = MutableStateFlow<Long>(0L)
    lateinit var navigateToNewClip: StateFlow<Long>
        private set

    private val _recentNewClipId = MutableStateFlow<Long?>(null)
    lateinit var recentNewClipId: StateFlow<Long?>
        private set

    lateinit var navigateBack: StateFlow<Boolean>
        private set

    /** Set to System.currentTimeMillis() each time a new clip is added to the top of the list. */
    private val _scrollToTop = MutableStateFlow(0L)
    lateinit var scrollToTop: StateFlow<Long>
        private set

    lateinit var shareSelectedIds: StateFlow<LinkedHashSet<Long>>
        private set

    lateinit var shareSelectionType: StateFlow<ContentType?>
        private set


    fun copyText(text: String) {
        clipboardManager.setPrimaryClip(ClipData.newPlainText("snip", text))
        toast(localizedString(R.string.copied_to_clipboard))
    }

    /** Saves QR-code [text] as a new clip and reports the outcome. */
    fun saveQrAsClip(text: String) {
        viewModelScope.launch {
            try {
                // Passing false keeps the user on the current screen.
                val id = createTextSnip(text, false)
                // The clip is read back to confirm it was stored; a null row or any exception
                // shows the failure toast.
                val saved = repository.getClip(id)
                if (saved != null) {
                    toast(localizedString(R.string.clip_saved))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            }
        }
    }

    fun clearRecentNewClipId() {
        // Null means no recently created clip is pending.
        _recentNewClipId.value = null
    }

    private fun triggerScrollToTop() {
        // A fresh timestamp makes each trigger a new value; StateFlow skips values equal to the
        // current one, so a constant would scroll only once.
        _scrollToTop.value = System.currentTimeMillis()
    }

    /** Creates a clip with empty text. */
    fun createEmptyClip() {
        viewModelScope.launch {
            val newId = System.nanoTime()
            val entry = ClipboardEntry(
                id = newId,
                contentType = ContentType.TEXT,
                filePath = null,
                imagePath = null,
                text = "",
                createdAt = System.currentTimeMillis()
            )
            // The insert finishes before the ID is published, so a screen navigating to it can
            // already load the clip.
            repository.insertEntry(entry)
            _recentNewClipId.value = newId
            _navigateToNewClip.value = newId
            triggerScrollToTop()
        }
    }

    /** Saves text recognized from a scan as a new clip. */
    fun saveScannedText(text: String, navigate: Boolean = true) {
        viewModelScope.launch {
            createTextSnip(text, navigate = navigate)
        }
    }

    /** Saves [bitmap] as a new clip and reports the outcome via [onResult]. */
    fun saveImageBitmap(
        bitmap: Bitmap,
        toastRes: Int = R.string.image_saved,
        onResult: (Boolean) -> Unit = {}
    ) {
        viewModelScope.launch {
            // Writing the bitmap runs on the IO dispatcher; the toast and onResult run back on the
            // viewModelScope dispatcher.
            val result = withContext(ioDispatcher) { saveBitmapToClip(bitmap) }
            // Only a Saved result scrolls the list; every outcome still shows a toast and calls
            // onResult.
            if (result == SaveClipResult.Saved) triggerScrollToTop()
            toast(localizedString(toastForSave(result, toastRes)))
            onResult(result == SaveClipResult.Saved)
        }
    }

    fun notifyScannedTextSaved() {
        toast(localizedString(R.string.text_saved))
    }

    /** Converts an image clip into a PDF clip. */
    fun convertImageToPdf(entry: ClipboardEntry) {
        // Calls made while a conversion is running return here without starting another job.
        if (_isConverting.value) return

        viewModelScope.launch {
            _isConverting.value = true
            try {
                val sourcePath = requireFilePath(entry) ?: return@launch
                val newId = withContext(ioDispatcher) {
                    convertToPdf(sourcePath, entry)
                }
                // Only a positive ID counts as a created PDF clip; zero or a negative value is
                // reported as a failed save.
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.image_to_pdf))
                } else {
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                // Runs on every exit, including the early return when no file path is found and
                // any exception, so the flag never stays stuck at true.
                _isConverting.value = false
            }
        }
    }

}
