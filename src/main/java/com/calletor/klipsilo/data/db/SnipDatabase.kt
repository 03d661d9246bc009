/*
 * Provides one shared Room database over clipboard_items and the migrations that carry an existing
 * file from schema version 5 up to 10. getInstance builds and caches the instance on first use,
 * applying ALL_MIGRATIONS. On debuggable builds only, it also lets Room drop all tables when it
 * cannot migrate. createInMemory builds a separate, uncached database. resetInstance closes the
 * cached one so the next getInstance call opens the file again.
 */
package com.calletor.klipsilo.data.db

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ClipboardItem::class],
    version = 10,
    exportSchema = false
)
abstract class SnipDatabase : RoomDatabase() {
    abstract fun clipboardItemDao(): ClipboardItemDao

    companion object {
        /**
         * Volatile makes a write done under the lock visible to the unlocked fast-path read in
         * getInstance.
         */
        @Volatile
        private var INSTANCE: SnipDatabase? = null

        fun getInstance(context: Context): SnipDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again inside the lock so that two threads which both saw null do not each
                // build a database; the later thread returns the first one's instance.
                INSTANCE?.let { return it }
                val builder = Room.databaseBuilder(
                    context.applicationContext,
                    SnipDatabase::class.java,
                    "snip_database"
                ).addMigrations(*ALL_MIGRATIONS)

                // In debug builds, fall back to destructive migration on schema errors
                if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                    builder.fallbackToDestructiveMigration(dropAllTables = true)
                }

                val instance = builder.build()
                INSTANCE = instance
                instance
            }
        }

        /**
         * Steps 5→6 and 8→9 change nothing but the version, yet Room still needs them to find an
         * unbroken chain from 5 to 10.
         */
        internal val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // No schema changes
            }
        }

        internal val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is NOT NULL, so a DEFAULT is needed to fill rows that already exist;
                // 0 leaves them unpinned.
                db.execSQL("ALTER TABLE clipboard_items ADD COLUMN isPinned INTEGER NOT NULL DEFAULT 0")
            }
        }

        internal val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These columns are nullable, so existing rows simply get NULL and need no
                // default.
                db.execSQL("ALTER TABLE clipboard_items ADD COLUMN latitude REAL")
                db.execSQL("ALTER TABLE clipboard_items ADD COLUMN longitude REAL")
            }
        }

        internal val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // No schema changes
            }
        }

        internal val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE clipboard_items ADD COLUMN isLocked INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * All schema migrations, in order.
         */
        internal val ALL_MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_5_6,
            MIGRATION_6_7,
            MIGRATION_7_8,
            MIGRATION_8_9,
            MIGRATION_9_10
        )

        /**
         * Builds an in-memory database.
         */
        fun createInMemory(context: Context): SnipDatabase {
            val builder = Room.inMemoryDatabaseBuilder(
                context.applicationContext,
                SnipDatabase::class.java
            )
            // Queries on the main thread are allowed only on this in-memory builder, not on the
            // shared file-backed one.
            builder.allowMainThreadQueries()
            builder.addMigrations(*ALL_MIGRATIONS)
            return builder.build()
        }

        /**
         * Closes the current instance, if any, and forces the next [getInstance]
         * call to build a fresh instance.
         */
        fun resetInstance() {
            // Clears INSTANCE before closing, under the same lock as getInstance, so getInstance
            // cannot hand out the closed instance afterwards.
            synchronized(this) {
                val old = INSTANCE
                INSTANCE = null
                old?.close()
            }
        }
    }
}
