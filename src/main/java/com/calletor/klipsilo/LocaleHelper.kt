package com.calletor.klipsilo

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The app's language as chosen in settings: "" follows the system, "da" is Danish, "en" English.
 * The choice is kept in SharedPreferences.
 */
object LocaleHelper {

    private const val PREFS_NAME = "locale"
    private const val KEY_LANGUAGE = "language"

    fun getLanguage(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, "") ?: ""

    fun setLanguage(context: Context, code: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, code)
            .apply()
    }

    /** A context whose resources are in the chosen language; [context] itself when it follows the system. */
    fun applyLocale(context: Context): Context {
        val code = getLanguage(context)
        if (code.isEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(code))
        return context.createConfigurationContext(config)
    }
}
