/*
 * Compose UI tests under Robolectric drive the tools screen and the settings screen against a real
 * ClipboardViewModel on an in-memory database. ToolsAndSettingsScreenTest hosts VaerktøjerScreen
 * under a fake ActivityResultRegistryOwner, whose queued answers take the place of system pickers
 * and permission prompts. Each test taps buttons found by their string resource, then waits on the
 * view model's clip list. SettingsScreenTest launches SettingsTestActivity so that the activity's
 * own locale wrapping is exercised, and it passes the view model through a companion field that
 * must be set before launch. The await helper runs the main looper while it polls, because the
 * view model's coroutines post work there.
 */
package com.calletor.klipsilo.ui.screen

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.LocaleHelper
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.data.settings.PdfSettingsStore
import com.calletor.klipsilo.data.settings.ThemeMode
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A getter, not a stored value, so each use gets the application Robolectric has set up for the
 * running test.
 */
private val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * Formats through the application's resources, so the expected text follows the current locale, as
 * in s(R.string.delete_all_confirm_count, 2).
 */
private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

/** A view model on its own in-memory database; undo stays open for the whole test. */
private fun newViewModel() =
    ClipboardViewModel(app, ClipboardRepository(SnipDatabase.createInMemory(app).clipboardItemDao(), app), 60_000, Dispatchers.IO)

/** Waits for [condition], running the main looper's queue (the view model's coroutines) meanwhile. */
private fun ComposeTestRule.await(condition: () -> Boolean) =
    waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Inserts through the repository rather than the view model, and runBlocking means the row exists
 * on return, though vm.clips updates later, which is why tests await the list. Id 0 lets the
 * database assign one, and the text serves as both content and preview.
 */
private fun ClipboardViewModel.add(text: String, locked: Boolean = false, type: ContentType = ContentType.TEXT) = runBlocking {
    repository.insertEntry(ClipboardEntry(0, type, text, null, text, System.currentTimeMillis(), isLocked = locked))
}

/**
 * JUnit makes a new instance for each test, so each test gets its own view model, database and
 * answer queue.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsAndSettingsScreenTest {
    /**
     * The rule hosts the content in its own activity, and setContent may be called only once per
     * test.
     */
    @get:Rule val rule = createComposeRule()
    private val vm = newViewModel()

    // Stands in for the system: each picker or permission request gets the next answer.
    private val answers = ArrayDeque<Any?>()
    private val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The answer is dispatched inside launch itself, so it must be queued before the
                // tap that launches. It must also have the contract's output type: a map of
                // permission to granted for the location request, one Uri for the backup target, a
                // list of Uris for restore. An unexpected launch finds the queue empty, and
                // removeFirst throws.
                dispatchResult(code, answers.removeFirst())
            }
        }
    }

    /**
     * Providing the owner makes the screen's launchers register with the fake registry. The seven
     * lambdas are callbacks these tests do not follow.
     */
    private fun tools() = rule.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            VaerktøjerScreen(vm, {}, {}, {}, {}, {}, {}, {})
        }
    }
    /**
     * Scrolls before clicking because the tools list can hold the entry below the visible area.
     * The text must match exactly one node.
     */
    private fun tap(id: Int) = rule.onNodeWithText(s(id)).performScrollTo().performClick()
    /**
     * Only clickable nodes inside a dialog match, so a button whose label equals a tool's title,
     * such as combine texts, is not confused with the list entry behind the dialog.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    private fun clips() = vm.clips.value

    @Test
    fun toolsConvertAChosenClipAndCombineChosenTexts() {
        // The URL clip is here to show that the text-to-PDF picker leaves it out.
        vm.add("Alpha"); vm.add("Beta"); vm.add("spot", type = ContentType.URL)
        tools()
        // The pickers list clips from the view model, so the test waits until all three have been
        // collected.
        rule.await { clips().size == 3 }
        tap(R.string.tool_text_pdf)
        rule.onNodeWithText("spot").assertDoesNotExist()
        rule.onNodeWithText("Alpha").performClick()
        // Choosing a clip starts the conversion at once, with no further confirmation.
        rule.await { clips().any { it.contentType == ContentType.PDF } }

        tap(R.string.tool_combine_texts)
        rule.onNodeWithText("Alpha").performClick()
        rule.onNodeWithText("Beta").performClick()
        // The result holds the two texts separated by a blank line, Alpha first.
        dialogButton(s(R.string.tool_combine_texts)).performClick()
        rule.await { clips().any { it.textContent == "Alpha\n\nBeta" } }
    }

    @Test
    fun saveLocationAsksForAccessTellsWhenRefusedOrOffAndSavesAFix() {
        // The shadow turns location and providers on and off and delivers fixes.
        val manager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        tools()
        tap(R.string.tool_location)
        rule.onNodeWithText(s(R.string.location_disclosure_body)).assertExists()
        // Both permissions are refused before Continue is tapped, so the permission launch returns
        // refusal and the denied dialog appears.
        answers.add(mapOf(Manifest.permission.ACCESS_FINE_LOCATION to false, Manifest.permission.ACCESS_COARSE_LOCATION to false))
        dialogButton(s(R.string.continue_label)).performClick()
        rule.onNodeWithText(s(R.string.location_permission_denied_body)).assertExists()
        dialogButton(s(R.string.cancel)).performClick()

        // Coarse access alone gets past the permission step. With location switched off, the
        // screen then offers the system settings instead of asking again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        manager.setLocationEnabled(false)
        tap(R.string.tool_location)
        dialogButton(s(R.string.open_settings)).performClick()
        // nextStartedActivity takes the recorded intent off the queue.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)

        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.6761; longitude = 12.5683; time = System.currentTimeMillis() }
        tap(R.string.tool_location)
        // The fix is pushed on every poll, because the location request may register only after an
        // earlier push.
        rule.await { manager.simulateLocation(fix); clips().any { it.contentType == ContentType.LOCATION } }
        // single() also checks that exactly one clip was made, with latitude compared to within
        // 1e-6.
        assertEquals(55.6761, clips().single().latitude!!, 1e-6)
    }

    @Test
    fun backupToANamedZipRestoresTheClipsAndAnEmptyListIsNotBackedUp() {
        tools()
        tap(R.string.maintenance_backup)
        // No answer is queued here, so if the screen launched the file picker with an empty list,
        // removeFirst would throw.
        rule.onNodeWithText(s(R.string.no_clips_to_backup)).assertExists()
        rule.mainClock.advanceTimeBy(10_000) // the message goes away

        vm.add("Alpha"); vm.add("Beta", locked = true)
        rule.await { clips().size == 2 }
        val zip = File(app.cacheDir, "backup.zip")
        // A Uri of a cache file stands in for the created document, and the backup is written
        // there.
        answers.add(Uri.fromFile(zip))
        tap(R.string.maintenance_backup)
        rule.onNodeWithText(s(R.string.backup_unencrypted_warning)).assertExists()
        dialogButton(s(R.string.backup_continue)).performClick()
        // The test waits for the bytes and for the busy flag to clear, so the zip is complete
        // before the clips are deleted.
        rule.await { zip.length() > 0 && !vm.maintenanceBusy.value }

        // Deleting through the repository leaves an empty database for the restore to fill.
        runBlocking { vm.repository.deleteAllClips() }
        rule.await { clips().isEmpty() }
        // Restore takes several documents, so its answer is a list.
        answers.add(listOf(Uri.fromFile(zip)))
        tap(R.string.maintenance_restore)
        rule.await { clips().size == 2 }
        // Compared as a set since order is not asserted here. The lock flag must survive the round
        // trip.
        assertEquals(setOf("Alpha" to false, "Beta" to true), clips().map { it.previewText to it.isLocked }.toSet())
    }

    @Test
    fun deleteAllAsksWithTheCountAndCanBeUndoneAndUnlockAllUnlocks() {
        vm.add("Alpha"); vm.add("Beta"); vm.add("Kept", locked = true)
        tools()
        rule.await { clips().size == 3 }
        tap(R.string.maintenance_delete)
        // The button counts all three clips, including the locked one.
        dialogButton(s(R.string.delete_all) + " (3)").performClick()
        // The confirmation names 2, because the locked clip is left out of the deletion.
        rule.onNodeWithText(s(R.string.delete_all_confirm_count, 2)).assertExists()
        dialogButton(s(R.string.delete)).performClick()
        // Undo is called on the view model directly once its offer is up.
        rule.await { clips().size == 1 && vm.undoOffer.value != null }
        vm.undoDelete()
        rule.await { clips().size == 3 }

        tap(R.string.maintenance_unlock)
        // The report counts one clip, the only one that was locked.
        rule.onNodeWithText(s(R.string.clips_unlocked, 1)).assertExists()
        rule.await { clips().none { it.isLocked } }
    }

    @Test
    fun aboutLimitationsAndPrivacyPolicyShowTheirText() {
        // Only the last PrivacyPolicyScreen gets a context wrapped by applyLocale, so the English
        // and Danish policy texts are both on screen. The other screens use the plain context,
        // which is why s() matches the limitations text.
        LocaleHelper.setLanguage(app, "da")
        rule.setContent {
            Row {
                Box(Modifier.weight(1f)) { AboutScreen({}, {}) }
                Box(Modifier.weight(1f)) { LimitationsScreen {} }
                Box(Modifier.weight(1f)) { PrivacyPolicyScreen {} }
                CompositionLocalProvider(LocalContext provides LocaleHelper.applyLocale(LocalContext.current)) {
                    Box(Modifier.weight(1f)) { PrivacyPolicyScreen {} }
                }
            }
        }
        rule.onNodeWithText("1.0").assertExists()
        rule.onNodeWithText(s(R.string.limitations_intro)).assertExists()
        rule.onNodeWithText("Your clips stay on your device", substring = true).assertExists()
        rule.onNodeWithText("Dine klip bliver på din enhed", substring = true).assertExists()
    }
}

/** Stands in for MainActivity: the settings screen in the language LocaleHelper keeps. */
class SettingsTestActivity : ComponentActivity() {
    /**
     * The base context is wrapped before any resources are loaded, so every string comes out in
     * the language LocaleHelper has stored.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(LocaleHelper.applyLocale(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is read from the companion, which must be set before launch.
        setContent { IndstillingerScreen(viewModel, {}, {}) }
    }

    /**
     * If the activity is launched before this is set, lateinit throws
     * UninitializedPropertyAccessException.
     */
    companion object { lateinit var viewModel: ClipboardViewModel }
}

/**
 * ActivityScenario starts the activity, so an empty rule is used only to find and drive its
 * Compose content.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val vm = newViewModel()

    private fun pdfs() = vm.clips.value.filter { it.contentType == ContentType.PDF }

    /** The left edge of the ink on the first page of a new PDF of the text clip. */
    private fun newPdfInkLeft(): Int {
        // The count taken before lets the wait detect the new PDF, and the code relies on the
        // newest PDF being listed first.
        val before = pdfs().size
        vm.convertTextToPdf("", vm.clips.value.first { it.contentType == ContentType.TEXT }, navigateBack = false)
        rule.await { pdfs().size > before }
        return PDDocument.load(File(pdfs().first().filePath!!)).use { doc ->
            val page = PDFRenderer(doc).renderImage(0)
            (0 until page.width).first { x -> (0 until page.height).any { y -> (page.getPixel(x, y) and 0xff) < 128 } }
        }
    }

    @Test
    fun themeLanguageAndPdfSettingsTakeEffect() {
        SettingsTestActivity.viewModel = vm
        vm.add("Some text")
        // Registering the activity with Robolectric's package manager lets ActivityScenario
        // resolve and launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, SettingsTestActivity::class.java))
        ActivityScenario.launch(SettingsTestActivity::class.java).use {
            rule.onNodeWithText(s(R.string.dark)).performClick()
            assertEquals(ThemeMode.DARK, vm.themeMode.value)

            rule.await { vm.clips.value.isNotEmpty() }
            val left = newPdfInkLeft()
            val plus = rule.onNodeWithContentDescription(s(R.string.pdf_setting_margin_left_right) + " +").performScrollTo()
            repeat(4) { plus.performClick() }
            // Four taps bring the margin to 4 cm. renderImage draws at 72 DPI, one pixel per
            // point, so 2 cm is 2 / 2.54 × 72 ≈ 56.7 pixels, and the tolerance of 4 accepts 53 to
            // 61.
            assertEquals(4f, PdfSettingsStore.load(app).marginLeftRightCm)
            // 2 cm more margin is about 57 points further right.
            assertEquals(57.0, (newPdfInkLeft() - left).toDouble(), 4.0)

            rule.onNodeWithText(s(R.string.language_danish)).performScrollTo().performClick()
            // The title turns Danish only once the activity shows the new language, so the test
            // waits for it before checking a theme label.
            rule.await { rule.onAllNodesWithText("Indstillinger").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("Mørk").assertExists()
        }
    }
}
