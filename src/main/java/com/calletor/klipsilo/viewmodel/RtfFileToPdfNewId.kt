/*
 * Saves an RTF file as a PDF through the repository and returns the Long result.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal class RtfFileToPdfNewId(
    private val model: ClipboardViewModel,
    private val entry: ClipboardEntry,
    private val filePath: String
) {
    /**
     * Passes a copy with filePath replaced, so the caller's entry object keeps its own path.
     */
    suspend operator fun invoke(): Long = model.repository.saveRtfFileAsPdf(entry.copy(filePath = filePath))
}
