/*
 * Checks SnipDatabase in two ways. A fresh in-memory instance opens at schema version 10 and
 * stores items. A hand-built version 5 file is migrated through ALL_MIGRATIONS to version 10 and
 * keeps its row.
 */
package com.calletor.klipsilo.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnipDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun opensAtVersion10AndStoresAnItem() = runBlocking {
        val db = SnipDatabase.createInMemory(context)
        val dao = db.clipboardItemDao()
        val id = dao.insert(ClipboardItem(contentType = ContentType.URL, textContent = "https://a.dk", previewText = "a", timestamp = 5))
        dao.insert(ClipboardItem(contentType = ContentType.TEXT, previewText = "pinned", timestamp = 1, isPinned = true))
        assertEquals(10, db.openHelper.readableDatabase.version)
        // The pinned item comes first even though its timestamp of 1 is older than the other
        // item's 5.
        assertEquals(listOf("pinned", "a"), dao.getAll().map { it.previewText })
        assertEquals(ContentType.URL, dao.getById(id)!!.contentType)
        db.close()
    }

    @Test
    fun version5DatabaseMigratesTo10KeepingRows() = runBlocking {
        val name = "migrate_test.db"
        // Removes any file left by an earlier run, so the raw SQLite setup starts from an empty
        // database.
        context.deleteDatabase(name)
        // The table is created with plain SQLite using only the version 5 columns, and the version
        // is set to 5. Room then sees an old schema and must run the migrations when it opens the
        // file.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name).apply { parentFile?.mkdirs() }, null).use { old ->
            old.execSQL(
                "CREATE TABLE clipboard_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, contentType TEXT NOT NULL, " +
                    "textContent TEXT, filePath TEXT, previewText TEXT NOT NULL, timestamp INTEGER NOT NULL)"
            )
            old.execSQL("INSERT INTO clipboard_items (contentType, textContent, previewText, timestamp) VALUES ('TEXT', 'hej', 'hej', 42)")
            old.version = 5
        }
        val db = Room.databaseBuilder(context, SnipDatabase::class.java, name)
            .addMigrations(*SnipDatabase.ALL_MIGRATIONS).allowMainThreadQueries().build()
        val row = db.clipboardItemDao().getAll().single()
        assertEquals("hej", row.textContent)
        assertEquals(42L, row.timestamp)
        // Columns added by the migrations come back with default values: false flags and null
        // coordinates.
        assertFalse(row.isPinned)
        assertFalse(row.isLocked)
        assertNull(row.latitude)
        assertNull(row.longitude)
        assertEquals(10, db.openHelper.readableDatabase.version)
        db.close()
    }
}
