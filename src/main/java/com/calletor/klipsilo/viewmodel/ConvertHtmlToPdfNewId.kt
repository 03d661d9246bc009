/*
 * Delegates to the repository to save the held entry's HTML as a PDF and returns the Long it gives
 * back.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal class ConvertHtmlToPdfNewId(
    private val model: ClipboardViewModel,
    private val full: ClipboardEntry
) {
    suspend operator fun invoke(): Long = model.repository.saveHtmlAsPdf(full)
}
