/*
 * Declares the Room queries on clipboard_items: a live list for the clip list, one-shot reads of
 * whole rows, inserts, updates, deletes and in-place flag changes. Both list queries sort pinned
 * first, then newest, with id as the last tie-breaker so rows with equal timestamps keep a stable
 * order.
 */
package com.calletor.klipsilo.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ClipboardItemDao {
    /** Every clip, pinned ones first, then newest first. */
    @Query(
        "SELECT id, contentType, textContent, filePath, previewText, timestamp, isPinned, isLocked, " +
            "latitude, longitude FROM clipboard_items ORDER BY isPinned DESC, timestamp DESC, id DESC"
    )
    /**
     * Room fills ClipboardItemListRow by column name, so the select list must keep matching its
     * fields; the Flow emits again whenever the table changes.
     */
    fun getAllRows(): Flow<List<ClipboardItemListRow>>

    @Query("SELECT * FROM clipboard_items ORDER BY isPinned DESC, timestamp DESC, id DESC")
    suspend fun getAll(): List<ClipboardItem>

    @Query("SELECT * FROM clipboard_items WHERE id = :id")
    suspend fun getById(id: Long): ClipboardItem?

    @Insert
    suspend fun insert(item: ClipboardItem): Long

    @Insert
    suspend fun insertAll(items: List<ClipboardItem>): List<Long>

    @Update
    suspend fun update(item: ClipboardItem)

    @Delete
    suspend fun delete(item: ClipboardItem)

    @Query("DELETE FROM clipboard_items WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM clipboard_items")
    suspend fun deleteAll()

    /**
     * Flips the flag in SQL without reading the row first.
     */
    @Query("UPDATE clipboard_items SET isPinned = NOT isPinned WHERE id = :id")
    suspend fun togglePinned(id: Long)

    @Query("UPDATE clipboard_items SET isLocked = :locked WHERE id = :id")
    suspend fun setLocked(id: Long, locked: Boolean)

    /** Rows whose file path is a bare name rather than an absolute path. */
    @Query("SELECT * FROM clipboard_items WHERE filePath NOT LIKE '/%'")
    suspend fun getWithRelativeFilePath(): List<ClipboardItem>
}
