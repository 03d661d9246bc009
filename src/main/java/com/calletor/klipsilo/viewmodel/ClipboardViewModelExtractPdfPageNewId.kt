/*
 * Passes the PDF path, page index and entry to the repository's savePageAsPdf, returning its Long
 * result.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun extractPdfPageNewId(
    model: ClipboardViewModel,
    filePath: String,
    pageIndex: Int,
    entry: ClipboardEntry,
): Long = model.repository.savePageAsPdf(filePath, pageIndex, entry)
