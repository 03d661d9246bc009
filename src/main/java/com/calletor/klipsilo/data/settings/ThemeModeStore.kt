/*
 * Stores the chosen ThemeMode by its enum name under one key in a private preferences file. load
 * falls back to SYSTEM when nothing usable is stored.
 */
package com.calletor.klipsilo.data.settings

import android.content.Context

/**
 * SharedPreferences-backed store for the app's [ThemeMode] override.
 */
object ThemeModeStore {

    private const val PREFS_NAME = "theme_mode"
    private const val KEY_MODE = "mode"

    fun load(context: Context): ThemeMode {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return runCatching {
            // With no stored key the value is "SYSTEM". An unknown stored name makes valueOf
            // throw, and getOrDefault then also gives SYSTEM.
            ThemeMode.valueOf(prefs.getString(KEY_MODE, null) ?: "SYSTEM")
        }.getOrDefault(ThemeMode.SYSTEM)
    }

    fun save(context: Context, mode: ThemeMode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode.name)
            .apply()
    }
}
