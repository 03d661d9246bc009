/*
 * Narrows a clip list by category and by a case-insensitive search of the preview text, keeping
 * the original order.
 */
package com.calletor.klipsilo.ui.screen

import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry

/**
 * LOCKED checks only the lock flag, whatever the content type; ALL accepts everything.
 */
fun ClipFilter.matches(entry: ClipboardEntry): Boolean = when (this) {
    ClipFilter.ALL      -> true
    ClipFilter.TEXT     -> entry.contentType == ContentType.TEXT
    ClipFilter.URL      -> entry.contentType == ContentType.URL
    ClipFilter.IMAGE    -> entry.contentType == ContentType.IMAGE
    ClipFilter.PDF      -> entry.contentType == ContentType.PDF
    ClipFilter.FILE     -> entry.contentType == ContentType.FILE
    ClipFilter.LOCATION -> entry.contentType == ContentType.LOCATION
    ClipFilter.LOCKED   -> entry.isLocked
}

/**
 * A blank query skips the text check, so only the filter applies.
 */
fun filterClips(
    clips: List<ClipboardEntry>,
    query: String,
    filter: ClipFilter,
): List<ClipboardEntry> = clips.filter { entry ->
    filter.matches(entry) && (query.isBlank() || entry.previewText.contains(query, ignoreCase = true))
}
