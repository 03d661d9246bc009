/*
 * Extracts plain text from a file by choosing an extractor from the extension, and otherwise reads
 * the file directly.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.repository.extractDocxText
import com.calletor.klipsilo.data.repository.extractRtfText
import com.calletor.klipsilo.data.repository.extractXlsxText
import java.io.File

internal fun ClipboardViewModel.convertFileToTextContent(ext: String, filePath: String, file: File): String? {
    return try {
        // Matching is case-sensitive, so "RTF" or "Docx" falls through to file.readText.
        when (ext) {
            "rtf" -> extractRtfText(filePath)
            "docx" -> extractDocxText(filePath)
            "xlsx" -> extractXlsxText(filePath)
            else -> file.readText()
        }
    } catch (e: Throwable) {
        // Any Throwable from extraction or reading returns null instead of propagating.
        null
    }
}
