/*
 * When invoked, hands the file path and entry to the repository's image-to-PDF save and returns
 * that call's Long result.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal class ConvertImageToPdf(
    private val model: ClipboardViewModel,
    private val filePath: String,
    private val entry: ClipboardEntry
) {
    suspend operator fun invoke(): Long = model.repository.savePdfFromImageFile(filePath, entry)
}
