package com.calletor.klipsilo.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipboardViewModel(application: Application) : AndroidViewModel(application) {
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    // Set while a conversion or page extraction is running
    private val _isConverting = MutableStateFlow(false)

    /**
     * Converts a DOCX file to PDF format and saves it as a new clipboard entry
     */
    fun convertDocxFileToPdf(entry: ClipboardEntry) {
        // Prevent multiple concurrent conversions
        if (_isConverting.value) {
            return
        }
        
        viewModelScope.launch {
            // The flag is shared by DOCX, XLSX and page extraction, so while any of them runs,
            // calls to the other two also return without doing anything.
            _isConverting.value = true
            
            try {
                // A null path ends the coroutine early, but the finally block still runs, so the
                // flag is cleared and this method shows no toast of its own.
                val filePath = requireFilePath(entry) ?: return@launch
                
                // Repository work runs on the IO dispatcher, and the toasts below run back on the
                // viewModelScope dispatcher.
                val result = withContext(ioDispatcher) {
                    // Convert DOCX to PDF using the repository
                    repository.saveDocxAsPdf(entry, filePath)
                }
                
                // Check if conversion was successful
                if (result > 0) {

                    // Let user know it was successful
                    triggerScrollToTop()
                    toast(localizedString(R.string.pdf_saved))
                } else {
                    // Only a positive result counts as success. Zero or a negative value gets the
                    // same message as a thrown exception.
                    toast(localizedString(R.string.clip_save_failed))
                }
            } catch (e: Exception) {
                toast(localizedString(R.string.clip_save_failed))
                
            } finally {
                // This is cleared in finally so that a failed, thrown or early-ended conversion
                // never leaves later calls blocked.
                _isConverting.value = false
            }
        }
    }

    /**
     * Converts an XLSX file to PDF format and saves it as a new clipboard entry
     */
    fun convertXlsxFileToPdf(entry: ClipboardEntry) {
        // Prevent multiple concurrent conversions
        if (_isConverting.value) {
            return
        }
        
        viewModelScope.launch {
            _isConverting.value = true
            
            try {
                val filePath = requireFilePath(entry) ?: return@launch
                
                val result = withContext(ioDispatcher) {
                    // Convert XLSX to PDF using the repository
                    repository.saveXlsxAsPdf(entry, filePath)
                }
                
                // Check if conversion was successful
                if (result > 0) {

                    // Let user know it was successful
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
    /**
     * Extracts a single page from a PDF document and saves it as a new PDF
     * @param entry The clipboard entry containing the PDF file
     * @param pageIndex The index of the page to extract
     */
    fun extractPdfPage(entry: ClipboardEntry, pageIndex: Int) {
        // Prevent multiple concurrent extractions
        if (_isConverting.value) {
            return
        }
        
        viewModelScope.launch {
            _isConverting.value = true
            
            try {
                // As with the conversions, a null path returns early and finally still resets the
                // flag.
                val filePath = requireFilePath(entry) ?: return@launch
                
                val result = withContext(ioDispatcher) {
                    // Extract the page using the repository
                    repository.savePdfPage(filePath, pageIndex, entry)
                }
                
                // Check if extraction was successful
                if (result > 0) {
                    // Let user know it was successful
                    triggerScrollToTop()
                    toast(localizedString(R.string.page_saved_as_pdf))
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
