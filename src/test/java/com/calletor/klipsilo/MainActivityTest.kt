/*
 * Drives MainActivity under Robolectric on a fixed 411 × 891 dp screen. Each test launches the
 * activity through ActivityScenario, acts on nodes found by their localized strings, and waits for
 * text that the next screen or state shows. After each test the scenario is closed and
 * SnipDatabase's instance is reset, so every test starts with a fresh database.
 */
package com.calletor.klipsilo

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private fun str(id: Int) = app.getString(id)
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    // The view model resumes on the main looper, which only runs when idled.
    private fun waitForText(text: String) = rule.waitUntil(20_000) {
        // Idling inside the poll lets queued view-model work run between checks. Without it the
        // expected text never appears, and the wait fails after 20 seconds.
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @After fun tearDown() {
        scenario.close()
        // Resetting the database singleton keeps clips saved by one test, such as the shared text,
        // out of the next test.
        SnipDatabase.resetInstance()
    }

    @Test
    fun startsOnKlipAndTheBottomBarReachesEveryTab() {
        launch()
        rule.onNodeWithText(str(R.string.search_hint)).assertExists()
        rule.onNodeWithText(str(R.string.tools)).performClick()
        waitForText(str(R.string.tools_subtitle))
        rule.onNodeWithText(str(R.string.settings)).performClick()
        waitForText(str(R.string.display_mode))
        rule.onNodeWithText(str(R.string.clips)).performClick()
        waitForText(str(R.string.search_hint))
    }

    @Test
    fun sharedTextBecomesAClipThatOpensInTheEditorAndBack() {
        // An ACTION_SEND intent of type text/plain carrying EXTRA_TEXT is how another app shares
        // text. The test expects that text to show up in the clip list.
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Shared from another app"))
        waitForText("Shared from another app")
        rule.onNodeWithText("Shared from another app").performClick()
        rule.onNodeWithText(str(R.string.text_editor)).performClick()
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodes(hasSetTextAction() and hasText("Shared from another app")).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithContentDescription(str(R.string.back)).performClick()
        waitForText(str(R.string.search_hint))
    }

    @Test
    fun theConvertingDialogShowsOnlyOnceAConversionOutlastsItsGracePeriod() {
        launch()
        lateinit var vm: ClipboardViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[ClipboardViewModel::class.java] }
        // With auto-advance off, the compose clock moves only when the test advances it. The 400
        // long lines below make the conversion last longer than the dialog's delay.
        rule.mainClock.autoAdvance = false
        vm.saveScannedText(List(400) { "Line $it of a long text to lay out on many pages." }.joinToString("\n"), false)
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); vm.clips.value.isNotEmpty() }
        vm.convertTextToPdf(vm.clips.value.first().textContent ?: "", vm.clips.value.first(), navigateBack = false)
        rule.mainClock.advanceTimeBy(200)
        // At 200 ms the conversion is already running, but the dialog must still be hidden. At 400
        // ms, while isConverting is still true, the dialog must be shown. The grace period
        // therefore ends between these two points.
        rule.onNodeWithText(str(R.string.converting_file_msg)).assertDoesNotExist()
        rule.mainClock.advanceTimeBy(200)
        assertTrue(vm.isConverting.value)
        rule.onNodeWithText(str(R.string.converting_file_msg)).assertExists()
        // Waits up to 60 seconds for the conversion to finish, then advances 100 ms so the
        // dialog's removal is composed before the check.
        rule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); !vm.isConverting.value }
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText(str(R.string.converting_file_msg)).assertDoesNotExist()
    }
}
