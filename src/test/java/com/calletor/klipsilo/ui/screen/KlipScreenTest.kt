/*
 * Drives KlipScreen, the main clip list, through its empty state, filtering and search, scrolling
 * to a new clip, copying, the per-clip sheet with conversions, swipe deletion with undo, and
 * multi-select combine and delete. Each clip is stored through ClipboardRepository.saveNewClip,
 * and the view model watches the same in-memory database. The DAO is wrapped by delegation so that
 * emissions of the clip list can be held back through listHeld, which stands in for a slow query.
 * Checks either wait for a node's text or poll the repository and the view model's state.
 */
package com.calletor.klipsilo.ui.screen

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.ClipboardItemDao
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class KlipScreenTest {
    @get:Rule val rule = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance builds its own empty in-memory database.
     */
    private val dao = SnipDatabase.createInMemory(app).clipboardItemDao()
    // While set, Room's list of clips waits, as a slow query would.
    private val listHeld = MutableStateFlow(false)
    /**
     * Kotlin's "by dao" forwards every DAO call unchanged, except the one overridden here.
     */
    private val repo = ClipboardRepository(object : ClipboardItemDao by dao {
        // Each emission suspends until listHeld is false; first { !it } returns at once when it
        // already is.
        override fun getAllRows() = dao.getAllRows().onEach { listHeld.first { !it } }
    }, app)
    private val vm = ClipboardViewModel(app, repo, ioDispatcher = Dispatchers.IO)
    /**
     * The system clipboard under Robolectric is both the source for the save button and the place
     * the copy tests read back.
     */
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!
    private fun str(id: Int) = app.getString(id)

    /**
     * Sorting by id lets save return the last row as the clip it has just stored.
     */
    private fun clips(): List<ClipboardEntry> = runBlocking { repo.getAllClips().first().sortedBy { it.id } }

    /** Saves [text], or a file of that name holding [bytes] as the given kind of clip. */
    private fun save(text: String, bytes: ByteArray? = null, type: ContentType = ContentType.FILE): ClipboardEntry {
        // When bytes are given, they are written to a cache file named by text and passed on as a
        // file URI; otherwise uri is null.
        val uri = bytes?.let { Uri.fromFile(File(app.cacheDir, text).apply { writeBytes(it) }) }
        runBlocking {
            // For save("green.png", bytes, IMAGE) the arguments are (null, uri, null, null); for a
            // FILE clip the uri moves to the fourth slot; for plain text only the first is set.
            repo.saveNewClip(text.takeIf { bytes == null }, uri.takeIf { type == ContentType.IMAGE }, null, uri.takeIf { type == ContentType.FILE })
        }
        return clips().last()
    }

    /**
     * An 8 by 8 bitmap filled with one color gives a small PNG, so each color yields a different
     * file.
     */
    private fun png(color: Int): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * autoOpen is called inside the composition, so a Compose state read there recomposes the
     * screen whenever that state changes.
     */
    private fun show(autoOpen: () -> Long? = { null }, onConsumed: () -> Unit = {}) = rule.setContent {
        KlipScreen(vm, {}, {}, {}, {}, {}, {}, autoOpenSheetId = autoOpen(), onAutoSheetConsumed = onConsumed)
    }

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [done], letting the main thread run the view model's work between checks. */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); done() }

    @Test
    fun listShowsClipsAndFiltersThemByTypeAndSearch() {
        show()
        // The screen is shown before anything is saved, so the empty-state text must appear.
        rule.onNodeWithText(str(R.string.no_clips_yet)).assertExists()
        save("Shopping list"); save("https://example.com/a"); save("Meeting notes")
        waitForText("Meeting notes")
        rule.onNodeWithText("Shopping list").assertExists()

        // The URL chip leaves only the clip whose text is a link.
        rule.onNodeWithText(str(R.string.url)).performClick()
        rule.onNodeWithText("https://example.com/a").assertExists()
        rule.onNodeWithText("Shopping list").assertDoesNotExist()

        rule.onNodeWithText(str(R.string.all)).performClick()
        // The lower-case query "shop" keeps "Shopping list", so the search has to ignore case.
        rule.onNode(hasSetTextAction()).performTextInput("shop")
        rule.onNodeWithText("Shopping list").assertExists()
        rule.onNodeWithText("Meeting notes").assertDoesNotExist()
        rule.onNodeWithText("https://example.com/a").assertDoesNotExist()
    }

    @Test
    fun aClipAddedWhileTheListShowsOthersComesIntoViewAsTheFirstRow() {
        // More clips than the screen holds, so the list has rows below and can't slide down to fill.
        repeat(20) { save("Older ${it + 1}") }
        // The 20 clips exist before the screen opens, so the list starts full.
        show()
        waitForText("Older 20")
        // Room's new list comes after the view model has saved the clip and asked for the top.
        listHeld.value = true
        // The save button takes its text from the system clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "Just saved"))
        rule.onNodeWithContentDescription(str(R.string.save_current_clipboard)).performClick()
        // The toast shows the view model has finished the save while the list is still held at 20
        // rows.
        waitFor { vm.toastMessage.value == str(R.string.clip_saved) }
        // Idling lets the screen act on the request for the top before the held list is released.
        rule.waitForIdle()
        listHeld.value = false
        // Once released, the list shows 20 older clips plus the new one.
        waitFor { vm.clips.value.size == 21 }
        rule.onNodeWithText("Just saved").assertIsDisplayed()
        // The new row must be drawn above "Older 20" in root coordinates.
        assertTrue(rule.onNodeWithText("Just saved").getUnclippedBoundsInRoot().top < rule.onNodeWithText("Older 20").getUnclippedBoundsInRoot().top)
    }

    @Test
    fun theCopyButtonPutsATextOrAnImageClipOnTheClipboard() {
        save("Words to copy")
        val image = save("green.png", png(Color.GREEN), ContentType.IMAGE)
        show()
        waitForText("green.png")
        // Every row has a copy button, so hasAnyAncestor narrows the match to the one inside the
        // named row.
        fun copy(row: String) = rule.onNode(hasContentDescription(str(R.string.copy)) and hasAnyAncestor(hasText(row))).performClick()

        copy("Words to copy")
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text == "Words to copy" }
        copy("green.png")
        // An image is put on the clipboard as a URI item, not as text.
        waitFor { clipboard.primaryClip?.getItemAt(0)?.uri != null }
        val uri = clipboard.primaryClip!!.getItemAt(0).uri
        // The image goes out as a content URI rather than the stored file path, and the bytes read
        // through it must equal the stored file's.
        assertEquals("content", uri.scheme)
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(File(image.filePath!!).readBytes()))
    }

    @Test
    fun aTappedOrReopenedClipShowsItsSheetAndFilesConvertByTheirKind() {
        // Passing bytes with the default type stores a FILE clip whose name ends in .txt.
        save("notes.txt", "Text for a PDF".toByteArray())
        val clip = save("notes.dat", "Plain words inside".toByteArray())
        // The show lambda reads reopen during composition, so assigning it asks the screen to open
        // that clip's sheet without a tap.
        var reopen by mutableStateOf<Long?>(null)
        var consumed = false
        // onConsumed clears reopen, so the sheet is asked for once per assignment.
        show({ reopen }, { consumed = true; reopen = null })
        waitForText("notes.dat")
        rule.onNodeWithText("notes.txt").performClick()
        // The .txt file is offered a PDF conversion in its sheet.
        rule.onNodeWithText(str(R.string.convert_to_pdf)).performClick()
        // A conversion asked for while another runs is dropped, so the next waits for this one.
        waitFor { clips().any { it.contentType == ContentType.PDF } && !vm.isConverting.value }

        // A file of no known kind is offered no PDF, only an attempt at reading it as text.
        rule.onNodeWithText("notes.dat").performClick()
        rule.onNodeWithText(str(R.string.convert_to_pdf)).assertDoesNotExist()
        rule.onNodeWithText(str(R.string.try_as_text)).performClick()
        waitFor { clips().any { it.contentType == ContentType.TEXT } }
        // The new text clip holds the file's bytes read as text.
        assertEquals("Plain words inside", clips().single { it.contentType == ContentType.TEXT }.textContent)

        // Setting the .dat clip's id opens its sheet, shown by the try-as-text action, and the
        // screen reports the request as consumed.
        reopen = clip.id
        waitForText(str(R.string.try_as_text))
        assertTrue(consumed)
    }

    @Test
    fun aSwipedClipIsDeletedAndUndoBringsItBackButALockedOneStays() {
        save("Swipe me away")
        // setLocked marks this clip locked before the screen is shown.
        val locked = save("Keep me").also { runBlocking { repo.setLocked(it, true) } }
        show()
        waitForText("Swipe me away")
        rule.onNodeWithText("Swipe me away").performTouchInput { swipeLeft() }
        rule.onNodeWithText("Keep me").performTouchInput { swipeLeft() }
        // Both rows were swiped, yet only one clip is left, and it is the locked one.
        waitFor { vm.clips.value.size == 1 }
        assertEquals(locked.id, clips().single().id)
        rule.onNodeWithText("Keep me").assertIsDisplayed()
        rule.onNodeWithText("Swipe me away").assertDoesNotExist()

        // undoDelete brings the swiped clip back, leaving 2 clips again.
        vm.undoDelete()
        waitForText("Swipe me away")
        assertEquals(2, clips().size)
    }

    @Test
    fun twoSelectedImagesCombineIntoAPdfAndSelectedClipsAreDeletedAfterConfirming() {
        save("red.png", png(Color.RED), ContentType.IMAGE)
        save("blue.png", png(Color.BLUE), ContentType.IMAGE)
        save("Some text")
        show()
        waitForText("red.png")
        // A long press starts selection with red.png as the only selected clip.
        rule.onNodeWithText("red.png").performTouchInput { longClick() }
        rule.onNodeWithContentDescription(str(R.string.tool_combine)).performClick()
        // Combining a single clip is refused with a toast, read through Robolectric's ShadowToast.
        assertEquals(str(R.string.select_at_least_two), ShadowToast.getTextOfLatestToast())
        // A clip of another type cannot join the selection.
        rule.onNodeWithText("Some text").performClick()
        rule.onNodeWithText("blue.png").performClick()
        // The header counts the images, which shows the text clip was not added.
        rule.onNodeWithText("2 ${str(R.string.selected)}").assertExists()
        rule.onNodeWithContentDescription(str(R.string.tool_combine)).performClick()
        // The combine stores a new PDF clip.
        waitFor { clips().any { it.contentType == ContentType.PDF } }
        // Waits for the app name to show again before the next long press starts a fresh
        // selection.
        waitForText(str(R.string.app_name))

        rule.onNodeWithText("Some text").performTouchInput { longClick() }
        rule.onNodeWithContentDescription(str(R.string.delete)).performClick()
        rule.onNodeWithText(str(R.string.delete_selected_confirm)).assertExists()
        // The confirming dialog's button has the same delete text as the toolbar action.
        rule.onNodeWithText(str(R.string.delete)).performClick()
        waitFor { clips().none { it.contentType == ContentType.TEXT } }
        // Three image and text clips plus one PDF, minus the deleted text clip, leaves 3, so
        // combining kept both source images.
        assertEquals(3, clips().size)
    }
}
