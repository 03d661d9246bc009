package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.LocaleHelper
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ClipboardViewModel(application: Application) : AndroidViewModel(application) {
    private val _maintenanceBusy = MutableStateFlow(false)
    private val _isConverting = MutableStateFlow(false)
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Restore clips from the supplied URIs. Each URI is read on the
     * IO dispatcher and a summary is shown as a toast.
     */
    fun restoreClips(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // A call made while a restore is running is dropped, not queued.
        if (_maintenanceBusy.value) return
        viewModelScope.launch {
            _maintenanceBusy.value = true
            try {
                var totalImported = 0
                var totalSkipped = 0
                var anyInvalid = false
                for (uri in uris) {
                    val r = withContext(ioDispatcher) { restoreClip(uri) }
                    if (r.invalid) anyInvalid = true
                    totalImported += r.loaded
                    totalSkipped += r.skipped
                }

                // Any import wins over invalid input, and the skipped note is added only when
                // something was imported. For example, 3+2 loaded and 1+0 skipped gives
                // restore_done with 5 plus restore_skipped with 1.
                val message = if (totalImported > 0) {
                    var msg = LocaleHelper.applyLocale(getApplication())
                        .getString(R.string.restore_done, totalImported)
                    if (totalSkipped > 0) {
                        msg += LocaleHelper.applyLocale(getApplication())
                            .getString(R.string.restore_skipped, totalSkipped)
                    }
                    msg
                } else if (anyInvalid) {
                    localizedString(R.string.restore_invalid)
                } else {
                    localizedString(R.string.restore_failed)
                }
                toast(message)
            } catch (e: Exception) {
                // An exception from any URI ends the loop, so counts from earlier URIs are not
                // shown.
                toast(localizedString(R.string.restore_failed))
            } finally {
                // Runs on every exit, including an exception or cancellation, so a failed restore
                // never leaves later restores blocked.
                _maintenanceBusy.value = false
            }
        }
    }

    fun convertFileToPdf(entry: ClipboardEntry) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // A null path leaves without a toast, but the finally block still clears the
                // converting flag.
                val path = requireFilePath(entry) ?: return@launch
                val newId = withContext(ioDispatcher) { pdfNewId(entry, path) }
                // Only a positive id counts as saved; zero or negative shows the failure toast.
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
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

    fun convertRtfFileToPdf(entry: ClipboardEntry) {
        // Shares the flag with convertFileToPdf, so a call of either kind is dropped while either
        // conversion runs.
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                val path = requireFilePath(entry) ?: return@launch
                val newId = withContext(ioDispatcher) { rtfNewId(entry, path) }
                if (newId > 0L) {
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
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
