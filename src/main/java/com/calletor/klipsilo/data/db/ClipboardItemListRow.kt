package com.calletor.klipsilo.data.db

/** The columns the clip list reads, as [ClipboardItemDao.getAllRows] returns them. */
data class ClipboardItemListRow(
    val id: Long,
    val contentType: ContentType,
    val textContent: String?,
    val filePath: String?,
    val previewText: String,
    val timestamp: Long,
    val isPinned: Boolean,
    val isLocked: Boolean,
    val latitude: Double?,
    val longitude: Double?,
)
