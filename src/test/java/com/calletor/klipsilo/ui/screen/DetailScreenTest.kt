/*
 * Drives DetailScreen under Robolectric against a real in-memory database, reached through
 * ClipboardRepository and ClipboardViewModel. Each test first stores one entry with open. It then
 * presses buttons found by their resource strings, and every press first waits for its node to
 * appear. Waiting idles the main looper, so view model work that resumes there can finish. Results
 * are read back from the repository and from backs, the count of onBack calls. The three tests
 * cover the text editor, the PDF viewer and the QR scan of an image clip.
 */
package com.calletor.klipsilo.ui.screen

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    /**
     * setContent may be called only once per rule, so each test calls open exactly once.
     */
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so each test gets its own empty in-memory
     * database.
     */
    private val repo = ClipboardRepository(SnipDatabase.createInMemory(app).clipboardItemDao(), app)
    /**
     * With Dispatchers.IO, repository work finishes after the call that starts it returns, which
     * is why the checks poll instead of asserting at once.
     */
    private val vm = ClipboardViewModel(app, repo, ioDispatcher = Dispatchers.IO)
    private var backs = 0

    /**
     * The insert completes under runBlocking before the screen composes, so the screen's lookup by
     * entry.id finds the row.
     */
    private fun open(entry: ClipboardEntry) {
        runBlocking { repo.insertEntry(entry) }
        rule.setContent { DetailScreen(entry.id, vm, onBack = { backs++ }) }
    }

    /**
     * The node may appear only after async work, so it is waited for first; onNodeWithText fails
     * if the text matches more than one node.
     */
    private fun click(id: Int) = app.getString(id).let { waitFor(hasText(it)); rule.onNodeWithText(it).performClick() }
    private fun clickIcon(id: Int) = app.getString(id).let {
        waitFor(hasContentDescription(it)); rule.onNodeWithContentDescription(it).performClick()
    }
    // The view model resumes on the main looper, which only runs when idled.
    private fun waitUntil(condition: () -> Boolean) =
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * fetchSemanticsNodes returns the matches without asserting, so an empty list just means "not
     * yet" and the poll goes on.
     */
    private fun waitFor(matcher: SemanticsMatcher) = waitUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun editorFormatsUndoesSavesAndMakesAPdfAndAsksBeforeDiscarding() {
        // Id 1 lets the later getClip(1) read this same row back.
        open(ClipboardEntry(1, ContentType.TEXT, "Hello", previewText = "Hello", timestamp = 1))
        // rule.onNode demands exactly one match, so this relies on the editor being the only
        // editable node.
        val field = hasSetTextAction()
        waitFor(field and hasText("Hello"))
        rule.onNode(field).performTextReplacement("Hello world")
        // After selecting a word, the title icon is pressed before the bold item is found by its
        // text; the assertion below shows that only "world" ends up between the bold markers.
        click(R.string.select_word)
        clickIcon(R.string.md_title)
        click(R.string.md_bold)
        rule.onNode(field).assert(hasText("Hello **world**"))
        // Undo drops the bold markers, and redo puts them back, so the save below stores "Hello
        // **world**".
        clickIcon(R.string.undo)
        rule.onNode(field).assert(hasText("Hello world"))
        clickIcon(R.string.redo)

        // Leaving with unsaved text asks first; cancelling stays.
        clickIcon(R.string.back)
        // Cancelling the confirmation leaves onBack uncalled, so backs stays 0.
        click(R.string.cancel)
        assertEquals(0, backs)

        clickIcon(R.string.save)
        // The save runs on IO, so the stored row is polled until it holds the redone text.
        waitUntil { runBlocking { repo.getClip(1)?.textContent } == "Hello **world**" }

        // Text to PDF shows the pages first, then saves the PDF and leaves.
        clickIcon(R.string.tools)
        click(R.string.text_to_pdf)
        click(R.string.preview)
        // The short text fits on one page, so the preview reads "1 / 1".
        waitFor(hasText("1 / 1"))
        click(R.string.save_pdf)
        // Saving the PDF calls onBack, taking backs from 0 to 1.
        waitUntil { backs == 1 }
        // The assertion expects the first clip in the repository's list to be the new PDF.
        assertEquals(ContentType.PDF, runBlocking { repo.getAllClips().first() }.first().contentType)
    }

    @Test
    fun pdfViewerTurnsToPageTwoAndReadsItIntoATextClip() {
        // PDFBox for Android must load its resources before a document with fonts is built.
        PDFBoxResourceLoader.init(app)
        val pdf = File(app.cacheDir, "two.pdf")
        PDDocument().use { doc ->
            listOf("First page", "Second page").forEach { line ->
                val page = PDPage(PDRectangle.A4).also(doc::addPage)
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 36f); cs.newLineAtOffset(60f, 700f)
                    cs.showText(line); cs.endText()
                }
            }
            doc.save(pdf)
        }
        open(ClipboardEntry(2, ContentType.PDF, filePath = pdf.path, previewText = "two.pdf", timestamp = 2))
        // The label is the formatted page string followed by " / 2", so this waits for the viewer
        // to report page 1 of 2.
        waitFor(hasText("${app.getString(R.string.page_label, 1)} / 2"))
        // The arrows beside the page label: previous, then next.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("/ 2", substring = true)))[1].performClick()
        waitFor(hasText("${app.getString(R.string.page_label, 2)} / 2"))

        clickIcon(R.string.tools)
        click(R.string.ocr_text)
        waitUntil { backs == 1 }
        // OCR stores a new clip and publishes its id in navigateToNewClip; the !! fails the test
        // if no id was set.
        val text = runBlocking { repo.getClip(vm.navigateToNewClip.value!!)?.textContent }
        // Finding the second page's line shows that OCR read the page being viewed, not page one.
        assertTrue(text, text!!.contains("Second page"))
    }

    @Test
    fun imageQrCodeShowsInTheDialogAndSavesAsAClip() {
        // The text is encoded as a 200 by 200 module matrix.
        val m = QRCodeWriter().encode("https://example.com/qr", BarcodeFormat.QR_CODE, 200, 200)
        val qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // A true cell in the matrix is painted black, and a false one white.
        for (y in 0 until 200) for (x in 0 until 200) qr.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        // PNG is lossless, so the quality argument has no effect and the code survives intact.
        val png = File(app.cacheDir, "qr.png").apply { outputStream().use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        open(ClipboardEntry(3, ContentType.IMAGE, filePath = png.path, previewText = "qr.png", timestamp = 3))
        clickIcon(R.string.scan_content)
        // The dialog shows the decoded text, found here as an exact match.
        waitFor(hasText("https://example.com/qr"))
        rule.onNodeWithText(app.getString(R.string.open_link)).assertExists()
        click(R.string.save_as_clip)
        // Saving runs off the test thread, so the list is polled until some clip holds the decoded
        // text.
        waitUntil { runBlocking { repo.getAllClips().first() }.any { it.textContent == "https://example.com/qr" } }
        click(R.string.ok)
        // Pressing OK closes the dialog and clears qrResults to null.
        assertNull(vm.qrResults.value)
    }
}
