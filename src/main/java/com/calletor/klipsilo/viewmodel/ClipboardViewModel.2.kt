package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ScannedItem
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ClipboardViewModel(application: Application) : AndroidViewModel(application) {

    private val _qrScanning = MutableStateFlow(false)
    private val _qrResults = MutableStateFlow<List<String>>(emptyList())
    private var qrScanJob: Job? = null

    private val _isConverting = MutableStateFlow(false)

    private val _pdfLinks = MutableStateFlow<List<ScannedItem>>(emptyList())
    private val _pdfLinksScanning = MutableStateFlow(false)

    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Scan an image clip for QR codes.
     */
    fun scanImageQr(entry: ClipboardEntry) {
        // Cancelling first keeps a slower, older scan from overwriting _qrResults after a newer
        // one has started.
        qrScanJob?.cancel()
        qrScanJob = viewModelScope.launch {
            val path = requireFilePath(entry) ?: return@launch
            _qrScanning.value = true
            try {
                // Decoding reads the file, so it runs on ioDispatcher rather than on the main
                // thread.
                val results = withContext(ioDispatcher) { decodeQrFromImage(path) }
                _qrResults.value = results
            } finally {
                // Only the latest scan may clear the flag; a cancelled older scan must not.
                if (coroutineContext[Job] === qrScanJob) _qrScanning.value = false
            }
        }
    }

    /**
     * Scan a PDF page for QR codes.
     */
    fun scanPdfPageQr(entry: ClipboardEntry, pageIndex: Int) {
        qrScanJob?.cancel()
        qrScanJob = viewModelScope.launch {
            val filePath = requireFilePath(entry) ?: return@launch
            _qrScanning.value = true
            try {
                val results = withContext(ioDispatcher) { decodeQrFromPdfPage(filePath, pageIndex) }
                _qrResults.value = results
            } finally {
                // Same identity check as in scanImageQr: only the current qrScanJob may clear the
                // scanning flag.
                if (coroutineContext[Job] === qrScanJob) _qrScanning.value = false
            }
        }
    }

    /**
     * Scan a PDF page for QR codes and save the decoded text as a new text clip.
     * Ignored while a conversion is already running.
     */
    fun scanPdfPageQrToEditor(entry: ClipboardEntry, pageIndex: Int) {
        if (_isConverting.value) return
        viewModelScope.launch {
            _isConverting.value = true
            try {
                // The path lookup is inside try, so an early return still resets _isConverting in
                // finally.
                val filePath = requireFilePath(entry) ?: return@launch
                val codes = withContext(ioDispatcher) { decodeQrFromPdfPage(filePath, pageIndex) }
                // A null result and an empty list both mean no QR code was found.
                if (codes.isNullOrEmpty()) {
                    toast(localizedString(R.string.no_qr_found))
                } else {
                    // Several codes become one clip, one per line, e.g. ["a", "b"] gives "a\nb".
                    createTextSnip(codes.joinToString("\n"))
                    toast(localizedString(R.string.clip_saved))
                }
            } catch (_: Exception) {
                toast(localizedString(R.string.clip_save_failed))
            } finally {
                _isConverting.value = false
            }
        }
    }

    /**
     * Scan a PDF for links.
     */
    fun scanPdfLinks(entry: ClipboardEntry) {
        // Without a file path nothing is launched, so _pdfLinksScanning is left unchanged.
        val path = entry.filePath ?: return
        viewModelScope.launch {
            _pdfLinksScanning.value = true
            try {
                val links = withContext(ioDispatcher) { findPdfLinks(path) }
                _pdfLinks.value = links
            } finally {
                // Runs on success, failure or cancellation, so the flag is never left set by this
                // job.
                _pdfLinksScanning.value = false
            }
        }
    }

}
