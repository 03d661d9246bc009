package com.calletor.klipsilo.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row of `clipboard_items`. The columns of version 5, then those the migrations add:
 * isPinned (6→7), latitude and longitude (7→8), isLocked (9→10).
 */
@Entity(tableName = "clipboard_items")
data class ClipboardItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val contentType: ContentType,
    val textContent: String? = null,
    val filePath: String? = null,
    val previewText: String,
    val timestamp: Long,
    @ColumnInfo(defaultValue = "0") val isPinned: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @ColumnInfo(defaultValue = "0") val isLocked: Boolean = false,
)
