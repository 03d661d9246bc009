package com.calletor.klipsilo.data.model

import com.calletor.klipsilo.data.db.ContentType

/**
 * Domain model representing a clipboard item.
 */
data class ClipboardEntry(
    val id: Long,
    val contentType: ContentType,
    val textContent: String? = null,
    val filePath: String? = null,
    val previewText: String,
    val timestamp: Long,
    val isPinned: Boolean = false,
    val isLocked: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
