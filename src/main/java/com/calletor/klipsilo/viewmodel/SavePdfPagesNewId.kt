/*
 * Passes a PDF file path, its clip entry and a page order to the repository, and returns the Long
 * id it yields or null.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal class SavePdfPagesNewId(
    private val viewModel: ClipboardViewModel,
    private val filePath: String,
    private val entry: ClipboardEntry,
    private val pageOrder: List<Int>,
) {
    suspend fun run(): Long? = viewModel.repository.savePdfPages(filePath, entry, pageOrder)
}
