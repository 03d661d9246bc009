/*
 * Drives the app's secondary screens against an in-memory database: the guide pages, the text
 * reader, PDF form filling, page reordering and PDF annotation. saveClip builds an input clip,
 * either as text or as a PDF made by a callback, and stores it through the repository. The screen
 * under test saves its result as a second clip, which savedPdf waits for and loads so its contents
 * can be checked with PDFBox. The DAO is wrapped so that direct lookups by id can be held through
 * lookupHeld; everything else passes straight through.
 */
package com.calletor.klipsilo.ui.screen

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ClipboardItemDao
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.ui.presentation.PresentationViewModel
import com.calletor.klipsilo.ui.presentation.TextPresentationScreen
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class ScreensTest {
    /**
     * Each test instance gets its own application-backed in-memory database below.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    @get:Rule val rule = createComposeRule()
    private val dao = SnipDatabase.createInMemory(app).clipboardItemDao()
    // While set, a screen's direct lookup of its clip waits, as a slow query would.
    private val lookupHeld = MutableStateFlow(false)
    private val repo = ClipboardRepository(object : ClipboardItemDao by dao {
        // The lookup suspends until lookupHeld is false and then delegates; first { !it } returns
        // at once when it already is.
        override suspend fun getById(id: Long) = lookupHeld.first { !it }.let { dao.getById(id) }
    }, app)
    private val vm = ClipboardViewModel(app, repo, ioDispatcher = Dispatchers.IO)
    /**
     * Formats resource strings that take arguments, such as the page counts.
     */
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun clips(): List<ClipboardEntry> = runBlocking { repo.getAllClips().first().sortedBy { it.id } }

    /** Saves [text] or a PDF built by [build] as a clip through the repository; returns the clip. */
    private fun saveClip(text: String? = null, build: ((PDDocument) -> Unit)? = null): ClipboardEntry {
        // The PDF is built only when a callback is given; each call writes over the same cache
        // file.
        val pdf = build?.let { b ->
            PDFBoxResourceLoader.init(app)
            val file = File(app.cacheDir, "in.pdf")
            PDDocument().use { doc -> b(doc); doc.save(file) }
            Uri.fromFile(file)
        }
        // Text goes in the first slot and the PDF's URI in the third.
        runBlocking { repo.saveNewClip(text, null, pdf, null) }
        return clips().last()
    }

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    // Runs the main looper while waiting, so work that resumes on the main thread gets done.
    private fun idleUntil(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }

    /** Waits for the screen's save to insert a new clip, then opens the new clip's PDF. */
    private fun savedPdf(): PDDocument {
        // The input clip plus the screen's saved result makes 2; this holds only because each test
        // starts from one stored clip.
        idleUntil { clips().size == 2 }
        val saved = clips().last()
        assertEquals(ContentType.PDF, saved.contentType)
        // The caller closes the loaded document with use.
        return PDDocument.load(File(saved.filePath!!))
    }

    @Test
    fun guideScreensShowTheirFirstEntries() {
        // setContent may run only once, so changing this state recomposes into the next guide
        // screen.
        var screen by mutableIntStateOf(0)
        rule.setContent {
            when (screen) {
                0 -> TipsScreen(onNavigateBack = {})
                1 -> WhyScreen(onNavigateBack = {})
                else -> UseCasesScreen(onNavigateBack = {})
            }
        }
        rule.onNodeWithText(str(R.string.tips_cat_clips)).assertExists()
        rule.onNodeWithText(str(R.string.tip_clips_auto_t)).assertExists()
        screen = 1
        rule.onNodeWithText(str(R.string.why_1_t)).assertExists()
        screen = 2
        rule.onNodeWithText(str(R.string.use_1_t)).assertExists()
    }

    @Test
    fun readerShowsTheWholeClipTextAndSwitchesToPages() {
        // The 150 lines run well past what the list preview holds.
        val clip = saveClip(text = (1..150).joinToString("\n") { "Line $it of the reader" })
        rule.setContent { TextPresentationScreen(clip.id, vm, onBack = {}, presentationViewModel = PresentationViewModel(app)) }
        // The last line is past the list preview, so it comes from the stored body.
        waitForText("Line 150 of the reader", substring = true)
        rule.onNodeWithContentDescription(str(R.string.reader_page_turn)).performClick()
        // Page-turn mode shows a "Page 1 of" label.
        waitForText("Page 1 of", substring = true)
        // The mode control now offers a return to scrolling.
        rule.onNodeWithContentDescription(str(R.string.reader_scroll)).assertExists()
    }

    @Test
    fun formFieldsAreFilledAndSavedAsANewPdf() {
        val clip = saveClip { doc ->
            val page = PDPage(PDRectangle.LETTER).also(doc::addPage)
            val form = PDAcroForm(doc).also { doc.documentCatalog.acroForm = it }
            // The form's resources name Helvetica "Helv", and the field's appearance string uses
            // it at 12 points in black.
            form.defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA) }
            val field = PDTextField(form).apply { partialName = "customer"; defaultAppearance = "/Helv 12 Tf 0 g" }
            val widget: PDAnnotationWidget = field.widgets.first()
            // The 200 by 20 point widget sits at (50, 700) on the first page.
            widget.rectangle = PDRectangle(50f, 700f, 200f, 20f)
            widget.page = page
            page.annotations.add(widget)
            form.fields.add(field)
            // A second, empty page lets the test move past the page that holds the field.
            doc.addPage(PDPage(PDRectangle.LETTER))
        }
        var view: View? = null
        // LocalView is captured so the test can draw the whole view by hand below.
        rule.setContent { view = LocalView.current; FormFillScreen(clip.id, vm, onNavigateBack = {}) }
        waitForText("customer")
        // Waits for the rendered page, found by its content description.
        idleUntil { rule.onAllNodes(hasContentDescription(str(R.string.pdf))).fetchSemanticsNodes().isNotEmpty() }
        // The screen is drawn while the next page renders; the page it leaves must not be drawn.
        rule.onNodeWithText("1 / 2").performTouchInput { click(centerRight + Offset(24.dp.toPx(), 0f)) }
        rule.waitForIdle()
        // A full draw forced during the page change fails the test if drawing throws.
        rule.runOnUiThread { view!!.rootView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) } }
        waitForText("2 / 2")
        rule.onNode(hasSetTextAction()).performTextInput("Ada")
        rule.onNodeWithText(str(R.string.save_pdf)).performClick()
        // The field is on page one, yet its value is entered while page two shows, and the saved
        // copy holds it.
        savedPdf().use { assertEquals("Ada", it.documentCatalog.acroForm.getField("customer").valueAsString) }
    }

    @Test
    fun pagesReorderedAndOneRemovedAreSavedInThatOrder() {
        // Each page gets its own width, so the saved order can be read from the widths.
        val widths = listOf(200f, 300f, 400f)
        val clip = saveClip { doc -> widths.forEach { doc.addPage(PDPage(PDRectangle(it, 500f))) } }
        // The clip must already be in the view model's list before the screen's lookup is held.
        idleUntil { vm.clips.value.isNotEmpty() }
        // The pages load from the listed clip while the screen's own lookup is still out.
        lookupHeld.value = true
        rule.setContent { PdfPagesScreen(clip.id, vm, onNavigateBack = {}) }
        waitForText(str(R.string.pages_count, 3, 3))
        rule.onAllNodesWithContentDescription(str(R.string.move_up))[2].performClick() // 1, 3, 2
        rule.onAllNodesWithContentDescription(str(R.string.delete_page))[0].performClick() // 3, 2
        // Releasing the held lookup lets it finish about a second of idling later, and the count
        // still reads 2 of 3, so the late result did not undo the edits.
        lookupHeld.value = false
        repeat(10) { Thread.sleep(100); rule.waitForIdle() }
        rule.onNodeWithText(str(R.string.pages_count, 2, 3)).assertExists()
        rule.onNodeWithText(str(R.string.save_pdf)).performClick()
        // The order 1, 3, 2 with page 1 removed leaves widths 400 then 300.
        savedPdf().use { doc -> assertEquals(listOf(400f, 300f), doc.pages.map { it.mediaBox.width }) }
    }

    @Test
    fun anAnnotationAndAStrokeAreSavedIntoANewPdf() {
        // One empty Letter page is the input.
        val clip = saveClip { doc -> doc.addPage(PDPage(PDRectangle.LETTER)) }
        var left = false
        rule.setContent { AnnotatePdfScreen(entryId = clip.id, viewModel = vm, onBack = { left = true }) }
        rule.onNodeWithContentDescription(str(R.string.add_text_annotation)).performClick()
        // A tap places the draft only once the page is rendered (on a background thread), and the
        // panel then shows the draft's size in points; taps before that are ignored, so tap again.
        repeat(50) {
            // The loop stops tapping once "10 pt" appears, giving up after 50 tries of about 100
            // ms each.
            if (rule.onAllNodes(hasText("10 pt")).fetchSemanticsNodes().isEmpty()) {
                rule.onRoot().performTouchInput { click(center) }
                Thread.sleep(100)
                rule.waitForIdle()
            }
        }
        waitForText("10 pt")
        rule.onNode(hasSetTextAction()).performTextInput("Signed here")
        // OK commits the draft text annotation.
        rule.onNodeWithContentDescription(str(R.string.ok)).performClick()
        rule.onNodeWithContentDescription(str(R.string.freehand)).performClick()
        // A 400 ms drag from left of center to right of and below it draws one freehand stroke.
        rule.onRoot().performTouchInput { swipe(center - Offset(150f, 0f), center + Offset(150f, 80f), 400) }
        rule.onNodeWithText(str(R.string.done)).performClick()
        // Leaving with unsaved work asks first; cancelling stays.
        rule.onNodeWithContentDescription(str(R.string.back)).performClick()
        // The dialog warns that no PDF has been made yet.
        rule.onNodeWithText(str(R.string.pdf_not_generated)).assertExists()
        rule.onNodeWithText(str(R.string.cancel)).performClick()
        rule.onNodeWithContentDescription(str(R.string.save_pdf)).performClick()
        savedPdf().use { doc ->
            assertTrue(PDFTextStripper().getText(doc).contains("Signed here"))
            val parser = PDFStreamParser(doc.getPage(0)).apply { parse() }
            // A content-stream S operator strokes a path, which is how the freehand line is
            // stored.
            assertTrue(parser.tokens.any { it is Operator && it.name == "S" }) // the stroke
        }
        // After the save the screen calls onBack, which sets left.
        idleUntil { left }
    }
}
