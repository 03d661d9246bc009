/*
 * Invoking it passes the held entry to the repository's insert, suspending until that call
 * finishes; it returns nothing.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal class InsertConvertedPdfToHtmlEntry(
    private val model: ClipboardViewModel,
    private val newEntry: ClipboardEntry
) {
    suspend operator fun invoke() {
        model.repository.insertEntry(newEntry)
    }
}
