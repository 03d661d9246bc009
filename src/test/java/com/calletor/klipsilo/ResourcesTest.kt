/*
 * Checks that string resources resolve from the default English set, including one formatted with
 * an argument. A second test checks that they resolve from the Danish set when the "da" qualifier
 * applies.
 */
package com.calletor.klipsilo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun stringResolvesToEnglish() {
        assertEquals("Settings", context.getString(R.string.settings))
        assertEquals("5 min ago", context.getString(R.string.minutes_ago, 5))
    }

    @Test
    @Config(qualifiers = "da")
    fun stringResolvesToDanishUnderDaLocale() {
        // The qualifier changes the locale for this test only.
        assertEquals("Indstillinger", context.getString(R.string.settings))
    }
}
