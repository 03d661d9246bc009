/*
 * Forwards the PDF path, page index and source entry to savePdfPageImagesAsClips and returns its
 * Int result.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun extractPdfPageImagesCount(
    model: ClipboardViewModel,
    filePath: String,
    pageIndex: Int,
    entry: ClipboardEntry,
): Int = model.repository.savePdfPageImagesAsClips(filePath, pageIndex, entry)
