package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.LocaleHelper
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.repository.SaveClipResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds clipboard state and the actions the UI calls into.
 */
class ClipboardViewModel(application: Application) : AndroidViewModel(application) {

    // Application context, because the ViewModel outlives Activity recreations.
    internal val repository = ClipboardRepository(application.applicationContext)

    /** Dispatcher for repository and file I/O. */
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val clipboardManager =
        application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private val clips: StateFlow<List<ClipboardEntry>> = repository.clips

    /** True while maintenance file I/O is running; UI shows loading and disables triggers. */
    private val _maintenanceBusy = MutableStateFlow(false)
    val maintenanceBusy: StateFlow<Boolean> = _maintenanceBusy.asStateFlow()

    fun saveCurrentClipboard() {
        try {
            val clip: ClipData? = clipboardManager.primaryClip

            if (clip == null || clip.itemCount == 0) {
                toast(localizedString(R.string.clip_save_failed))
                return
            }

            // Only the first clip item is saved; any further items are ignored.
            val item = clip.getItemAt(0)
            var text: String? = null
            var imageUri: Uri? = null
            var pdfUri: Uri? = null
            var fileUri: Uri? = null

            val uri = item.uri
            if (uri != null) {
                // If the type lookup fails, the MIME is "", so the URI is stored as a PDF only
                // when its string ends in ".pdf", and otherwise as a generic file.
                val mimeType = try {
                    getApplication<Application>().contentResolver.getType(uri) ?: ""
                } catch (e: Exception) { "" }

                when {
                    mimeType.startsWith("image/") -> imageUri = uri
                    mimeType == "application/pdf" || uri.toString().endsWith(".pdf", ignoreCase = true) -> {
                        pdfUri = uri
                    }
                    else -> fileUri = uri // Generic file (APK, Zip, etc.)
                }
            } else {
                // Text content
                text = item.text?.toString() ?: item.htmlText?.toString()
            }

            // Whitespace-only text is rejected, just like an empty clipboard.
            if (text.isNullOrBlank() && imageUri == null && pdfUri == null && fileUri == null) {
                toast(localizedString(R.string.clip_save_failed))
                return
            }

            // The repository save runs on ioDispatcher, while the toast and scroll that follow run
            // back in viewModelScope.
            viewModelScope.launch {
                val result = withContext(ioDispatcher) {
                    repository.saveClip(
                        text = text,
                        imageUri = imageUri,
                        pdfUri = pdfUri,
                        fileUri = fileUri,
                        onCopyFailed = null
                    )
                }
                toast(localizedString(toastForSave(result)))
                // The list scrolls to the top only when a new entry was saved.
                if (result == SaveClipResult.Saved) {
                    triggerScrollToTop()
                }
            }
        } catch (e: Exception) {
            toast(localizedString(R.string.clip_save_failed))
        }
    }

    /**
     * Saves content received via Android Share Sheet (ACTION_SEND).
     * Handles image (Uri stream), PDF, plain text (EXTRA_TEXT), and generic files.
     */
    fun saveSharedContent(intent: Intent) {
        // On API 33+ the typed overload is used. Older releases read an untyped Parcelable and
        // cast it, so a non-Uri extra yields null.
        val streamUri: Uri? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
        }
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        var imageUri: Uri? = null
        var pdfUri: Uri? = null
        var fileUri: Uri? = null

        if (streamUri != null) {
            // The MIME type is resolved in order: content resolver, then the intent's declared
            // type, then "". A resolver exception falls through to the intent type instead of
            // aborting the share.
            val mime = try {
                getApplication<Application>().contentResolver.getType(streamUri)
            } catch (e: Exception) {
                null
            } ?: intent.type ?: ""
            val (img, pdf, file) = classifyShareStream(streamUri, mime)
            imageUri = img
            pdfUri = pdf
            fileUri = file
        }

        val hasStream = imageUri != null || pdfUri != null || fileUri != null
        val hasText = !sharedText.isNullOrBlank()
        if (!hasStream && !hasText) {
            toast(localizedString(R.string.clip_save_failed))
            return
        }

        viewModelScope.launch {
            saveSharedContentItems(hasStream, this@ClipboardViewModel, hasText, imageUri, pdfUri, fileUri, sharedText)
        }
    }

    private fun classifyShareStream(uri: Uri, mime: String): Triple<Uri?, Uri?, Uri?> {
        // A missing, generic or text/plain MIME type says little; then the file extension decides for images.
        val m = mime.lowercase()
        val path = (uri.lastPathSegment ?: uri.toString()).lowercase()
        val treatAsPlainTextMime = m.isEmpty() || m == "*/*" || m == "text/plain"
        return when {
            m.startsWith("image/") -> Triple(uri, null, null)
            m == "application/pdf" || path.endsWith(".pdf") -> Triple(null, uri, null)
            treatAsPlainTextMime && (
                path.endsWith(".jpg") || path.endsWith(".jpeg") ||
            path.endsWith(".png") || path.endsWith(".gif") ||
            path.endsWith(".webp")
            ) -> Triple(uri, null, null)
            else -> Triple(null, null, uri)
        }
    }

    fun updateClip(entry: ClipboardEntry) {
        // Locked entries cannot be edited
        if (isLockedEntry(entry.id)) {
            toast(localizedString(R.string.clip_is_locked))
            return
        }
        viewModelScope.launch {
            updateClipEntry(entry, this@ClipboardViewModel)
        }
    }

    /** Toggles the pin state of the entry. */
    fun togglePin(entry: ClipboardEntry) {
        viewModelScope.launch {
            repository.togglePin(entry)
        }
    }

    /** Toggles the lock state of the entry. */
    fun toggleLock(entry: ClipboardEntry) {
        viewModelScope.launch {
            // The new state is the negation of the passed entry's flag, so a stale entry sets the
            // value it already holds.
            repository.setLocked(entry, !entry.isLocked)
        }
    }

    /** Unlocks all locked clips; returns how many are being unlocked. */
    fun unlockAllClips(): Int {
        // The count is of locked clips at call time; it is returned before the unlock coroutine
        // finishes.
        val lockedClips = clips.value.filter { it.isLocked }
        if (lockedClips.isEmpty()) return 0
        viewModelScope.launch {
            unlockClipsEntries(lockedClips, this@ClipboardViewModel)
        }
        return lockedClips.size
    }

    /** Backs up all clips to the given URI. */
    fun backupClips(uri: Uri) {
        // A backup is skipped while any maintenance I/O is running, and the flag is cleared in
        // finally even when the backup throws.
        if (_maintenanceBusy.value) return
        // The list is captured at call time, so clips added while the backup runs are not
        // included.
        val currentClips = clips.value
        if (currentClips.isEmpty()) {
            toast(localizedString(R.string.no_clips_to_backup))
            return
        }
        viewModelScope.launch {
            _maintenanceBusy.value = true
            try {
                val result = withContext(ioDispatcher) {
                    backupClipsOnIo(uri, currentClips, this@ClipboardViewModel)
                }
                // Zero exported entries counts as a failure, even without an exception.
                val msg = if (result.exported > 0) {
                    buildString {
                        // Use locale-aware context so format string matches user's language
                        append(LocaleHelper.applyLocale(getApplication<Application>()).getString(R.string.backup_done, result.exported))
                        if (result.missingFiles > 0) {
                            append(LocaleHelper.applyLocale(getApplication<Application>()).getString(R.string.backup_missing_files, result.missingFiles))
                        }
                    }
                } else {
                    localizedString(R.string.backup_failed)
                }
                toast(msg)
            } catch (_: Exception) {
                toast(localizedString(R.string.backup_failed))
            } finally {
                _maintenanceBusy.value = false
            }
        }
    }

}
