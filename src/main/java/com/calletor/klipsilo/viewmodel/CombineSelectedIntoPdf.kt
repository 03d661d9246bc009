/*
 * Sends a selection that shares a single content type to the matching PDF repository call and
 * returns that call's Long.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun ClipboardViewModel.combineSelectedIntoPdf(singleType: ContentType?, ordered: List<ClipboardEntry>): Long {
    // A null singleType also falls to the else branch.
    return when (singleType) {
        ContentType.IMAGE -> repository.saveImagesAsPdf(ordered)
        ContentType.PDF -> repository.mergePdfs(ordered)
        // Mixed or unsupported selections produce no document
        else -> 0L
    }
}
