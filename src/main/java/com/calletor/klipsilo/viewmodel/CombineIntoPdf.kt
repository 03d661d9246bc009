/*
 * Combines entries into one PDF by content type: images go to saveImagesAsPdf and PDFs go to
 * mergePdfs.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry

suspend fun ClipboardViewModel.combineIntoPdf(target: ContentType, entries: List<ClipboardEntry>): Long {
    // Any other type returns 0L without calling the repository.
    return when (target) {
        ContentType.IMAGE -> repository.saveImagesAsPdf(entries)
        ContentType.PDF -> repository.mergePdfs(entries)
        else -> 0L
    }
}
