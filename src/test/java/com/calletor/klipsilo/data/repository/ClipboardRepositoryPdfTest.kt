/*
 * Exercises ClipboardRepository's document features against an in-memory SnipDatabase and files in
 * the cache directory. Text, markdown, images, PDFs, HTML, DOCX, XLSX, RTF and plain text files
 * are turned into PDF clips. PDF pages are merged, reordered and copied, and annotations, strokes
 * and form fields are written into copies. Each save returns an item id, which the pdf helper
 * resolves through the DAO to the stored file. Native graphics mode lets PdfBox-Android render
 * pages into real bitmaps, and most checks count pixels in a region that match a colour predicate.
 */
package com.calletor.klipsilo.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.settings.PdfSettings
import com.calletor.klipsilo.data.settings.PdfSettingsStore
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDComboBox
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipboardRepositoryPdfTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = SnipDatabase.createInMemory(context)
    private val dao = db.clipboardItemDao()
    private val repo = ClipboardRepository(dao, context)
    private val dir = context.cacheDir
    /**
     * A pixel counts as ink when its red, green and blue channels sum to less than 300. White
     * paper sums to 765 and never counts.
     */
    private val dark = { c: Int -> Color.red(c) + Color.green(c) + Color.blue(c) < 300 }
    private val red = like(Color.RED)
    private val blue = like(Color.BLUE)
    // Under Robolectric PdfBox-Android reads images back with red and blue swapped, so image pages
    // are checked in colours that the swap keeps.
    private val green = like(Color.GREEN)
    private val magenta = like(Color.MAGENTA)

    /**
     * Accepts a pixel whose summed channel distance to want is under 150. For example, (10, 240,
     * 20) is 10 + 15 + 20 = 45 away from pure green, so it passes.
     */
    private fun like(want: Int) = { c: Int ->
        abs(Color.red(c) - Color.red(want)) + abs(Color.green(c) - Color.green(want)) + abs(Color.blue(c) - Color.blue(want)) < 150
    }

    @After fun close() = db.close()

    private fun entry(type: ContentType, path: String? = null, preview: String = "Doc", text: String? = null) =
        ClipboardEntry(0, type, text, path, preview, 0)

    /**
     * Fails the test at this point if the id, the row or its file path is missing.
     */
    private suspend fun pdf(id: Long?): PDDocument = PDDocument.load(File(dao.getById(id!!)!!.filePath!!))

    private fun sizes(doc: PDDocument) = doc.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }

    /**
     * Counts the pixels that pass test in the half-open rectangle from (l, t) up to, but not
     * including, (r, b).
     */
    private fun Bitmap.count(l: Int, t: Int, r: Int, b: Int, test: (Int) -> Boolean) =
        (l until r).sumOf { x -> (t until b).count { y -> test(getPixel(x, y)) } }

    /** A page's text area (within the default margins) has ink. */
    private fun assertTextOnA4(doc: PDDocument) {
        assertEquals(595 to 842, sizes(doc).first())
        // renderImage draws at 72 dpi, so one pixel equals one point. More than 20 dark pixels
        // near the top of the A4 text area means text was drawn there.
        assertTrue(PDFRenderer(doc).renderImage(0).count(57, 57, 538, 140, dark) > 20)
    }

    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }.path

    private fun png(w: Int, h: Int, color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()

    /**
     * Writes one 100-point-tall page per width, so pages can be told apart by width after merging
     * or reordering.
     */
    private fun pdfOfWidths(name: String, vararg widths: Int) = File(dir, name).also { f ->
        PDDocument().use { doc -> widths.forEach { doc.addPage(PDPage(PDRectangle(it.toFloat(), 100f))) }; doc.save(f) }
    }.path

    @Test
    fun markdownTextBecomesA4PdfPagesAsThePreviewShowsThem() = runBlocking {
        // A heading followed by 90 lines is more than one A4 page holds, which the check for at
        // least two pages depends on.
        val text = "# Notes\n\n" + (1..90).joinToString("\n") { "Line $it with **bold** and *italic* words" }
        val id = repo.saveTextAsPdf(text, entry(ContentType.TEXT, preview = "Notes: plan"), null, null)
        val item = dao.getById(id)!!
        assertEquals(ContentType.PDF, item.contentType)
        // The file name is the entry's preview with the colon replaced by an underscore and ".pdf"
        // appended.
        assertEquals("Notes_ plan.pdf", item.previewText)
        assertTrue(item.filePath!!.startsWith(File(context.filesDir, "file").path))
        pdf(id).use { doc ->
            assertTrue(doc.numberOfPages >= 2)
            // The preview returns one bitmap per page, and that count must equal the saved PDF's
            // page count.
            assertEquals(doc.numberOfPages, repo.previewTextAsPdf(text, null, null).size)
            assertTextOnA4(doc)
        }
        // A larger font needs more pages; blank lines beyond the limit take no room.
        assertTrue(repo.previewTextAsPdf(text, 28f, 2f).size > repo.previewTextAsPdf(text, null, null).size)
        assertEquals(1, repo.previewTextAsPdf("a" + "\n".repeat(200) + "b", null, null).size)
    }

    @Test
    fun headingsAreTallerAndListItemsIndented() = runBlocking {
        val page = repo.previewTextAsPdf("# Heading\n\nBody text\n\n- item one\n  - nested\n\n> quoted", null, null).single()
        // Bands of rows with ink, top to bottom: heading, body, item, nested item, quote.
        val bands = mutableListOf<IntRange>()
        var start = -1
        // Scans each pixel row and groups consecutive rows that contain ink into bands. A band
        // closes at the first blank row.
        for (y in 0 until page.height) {
            val inked = page.count(0, y, page.width, y + 1, dark) > 0
            if (inked && start < 0) start = y
            if (!inked && start >= 0) { bands += start until y; start = -1 }
        }
        assertEquals(5, bands.size)
        fun firstX(band: IntRange) = (0 until page.width).first { x -> band.any { dark(page.getPixel(x, it)) } }
        // The heading band must be more than 1.5 times as tall as the body band. For a 12-row body
        // that means 19 rows or more.
        assertTrue(bands[0].count() > bands[1].count() * 3 / 2)
        assertTrue(firstX(bands[2]) > firstX(bands[1]))
        // The nested item must start more than 20 pixels to the right of its parent item.
        assertTrue(firstX(bands[3]) > firstX(bands[2]) + 20)
        assertTrue(firstX(bands[4]) > firstX(bands[1]))
    }

    @Test
    fun textBecomesATxtFileClip() = runBlocking {
        val item = dao.getById(repo.saveTextAsFile("hello\nworld", "My: notes"))!!
        assertEquals(ContentType.FILE, item.contentType)
        assertEquals("My_ notes.txt", item.previewText)
        assertEquals("hello\nworld", File(item.filePath!!).readText())
    }

    @Test
    fun imagesBecomeWhitePagesOfTheirSizeInOrder() = runBlocking {
        val greenPng = file("green.png", png(40, 30, Color.GREEN))
        val magentaPng = file("magenta.png", png(20, 50, Color.MAGENTA))
        pdf(repo.saveImagesAsPdf(listOf(entry(ContentType.IMAGE, greenPng), entry(ContentType.IMAGE, magentaPng)))).use { doc ->
            assertEquals(listOf(40 to 30, 20 to 50), sizes(doc))
            // Each page is sampled at its centre: (20, 15) on the 40 × 30 page and (10, 25) on the
            // 20 × 50 page.
            assertTrue(green(PDFRenderer(doc).renderImage(0).getPixel(20, 15)))
            assertTrue(magenta(PDFRenderer(doc).renderImage(1).getPixel(10, 25)))
        }
        // Scaled down to the settings' maximum size.
        PdfSettingsStore.save(context, PdfSettings(maxOutputPx = 30))
        pdf(repo.savePdfFromImageFile(file("big.png", png(60, 40, Color.GREEN)), entry(ContentType.IMAGE))).use { doc ->
            assertEquals(listOf(30 to 20), sizes(doc))
            assertTrue(green(PDFRenderer(doc).renderImage(0).getPixel(15, 10)))
        }
        // Two bytes that cannot be decoded as an image yield 0L rather than an exception.
        assertEquals(0L, repo.saveImagesAsPdf(listOf(entry(ContentType.IMAGE, file("bad.png", byteArrayOf(1, 2))))))
    }

    @Test
    fun pdfPagesAreMergedReorderedAndCopied() = runBlocking {
        val three = pdfOfWidths("three.pdf", 100, 200, 300)
        val one = pdfOfWidths("one.pdf", 400)
        // Pages are appended in list order, so the widths read 100, 200 and 300 from the first
        // file, then 400 from the second.
        pdf(repo.mergePdfs(listOf(entry(ContentType.PDF, three), entry(ContentType.PDF, one)))).use { doc ->
            assertEquals(listOf(100, 200, 300, 400), sizes(doc).map { it.first })
        }
        // Page indexes are zero-based and kept in the given order, so [2, 0] takes the 300-wide
        // page, then the 100-wide one.
        pdf(repo.savePdfPages(three, entry(ContentType.PDF, three), listOf(2, 0))).use { doc ->
            assertEquals(listOf(300, 100), sizes(doc).map { it.first })
        }
        pdf(repo.savePageAsPdf(three, 1, entry(ContentType.PDF, three))).use { assertEquals(listOf(200 to 100), sizes(it)) }
        // An empty page list returns null. The last check shows the source file still has all
        // three pages.
        assertNull(repo.savePdfPages(three, entry(ContentType.PDF, three), emptyList()))
        assertEquals(3, PDDocument.load(File(three)).use { it.numberOfPages })
    }

    @Test
    fun documentsAreLaidOutOnA4Pages() = runBlocking {
        val image = Base64.encodeToString(png(8, 8, Color.GREEN), Base64.NO_WRAP)
        val html = "<html><head><title>x</title></head><body><h1>Title</h1><p>Some <b>bold</b> &amp; <u>under</u></p>" +
            "<table><tr><td>a</td><td>b</td></tr></table><img src=\"data:image/png;base64,$image\" style=\"width:100px;height:50px\"/></body></html>"
        pdf(repo.saveHtmlAsPdf(entry(ContentType.TEXT, text = html))).use { doc ->
            assertTextOnA4(doc)
            // The image is drawn 100 × 50 points below the text.
            assertTrue(PDFRenderer(doc).renderImage(0).count(57, 57, 538, 400, green) in 4000..5500)
        }
        val w = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
        val docx = file("a.docx", zip("word/document.xml" to "<w:document $w><w:body><w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr>" +
            "<w:r><w:t>Report</w:t></w:r></w:p><w:p><w:r><w:rPr><w:b/></w:rPr><w:t>Bold words</w:t></w:r></w:p></w:body></w:document>"))
        pdf(repo.saveDocxFileAsPdf(entry(ContentType.FILE, docx))).use { assertTextOnA4(it) }
        // A1 holds an inline string and B1 a number, so both cell kinds are covered without a
        // shared-strings part.
        val xlsx = file("a.xlsx", zip("xl/worksheets/sheet1.xml" to "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"inlineStr\">" +
            "<is><t>Name</t></is></c><c r=\"B1\"><v>42</v></c></row></sheetData></worksheet>"))
        pdf(repo.saveXlsxFileAsPdf(entry(ContentType.FILE, xlsx))).use { assertTextOnA4(it) }
        val rtf = file("a.rtf", "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}Hello \\b bold\\b0 world\\par Second line}".toByteArray())
        pdf(repo.saveRtfFileAsPdf(entry(ContentType.FILE, rtf))).use { assertTextOnA4(it) }
        // Brackets and ampersands are text; a group's bold is applied and ends with the group.
        val marked = "{\\rtf1 {\\b a <b> & c}\\par plain}"
        // Angle brackets and ampersands become entities, \par splits paragraphs into p elements,
        // and the bold tag closes where its braces close.
        assertEquals("<html><head><meta charset=\"utf-8\"></head><body><p><b>a &lt;b&gt; &amp; c</b></p><p>plain</p></body></html>", rtfToHtml(marked))
        assertEquals("a <b> & c\nplain", extractRtfText(file("b.rtf", marked.toByteArray())))
        val txt = file("a.txt", "  indented line\n\nlast line".toByteArray())
        pdf(repo.saveTextFileAsPdf(entry(ContentType.FILE, txt))).use { assertTextOnA4(it) }
        // Bytes 0, 1 and 2 are expected to give null rather than a PDF. A .docx file that is not a
        // ZIP archive gives null too.
        assertNull(repo.saveTextFileAsPdf(entry(ContentType.FILE, file("b.bin", byteArrayOf(0, 1, 2)))))
        assertNull(repo.saveDocxFileAsPdf(entry(ContentType.FILE, file("b.docx", byteArrayOf(1, 2, 3)))))
    }

    @Test
    fun annotationsAndStrokesAreDrawnOnACopy() = runBlocking {
        val path = pdfOfWidths("blank.pdf", 200)
        // Positions are fractions of the page size, so the text starts at (20, 10) on the 200 ×
        // 100 page. Its size of 0.2 gives 20-point text. With straight set, only the first and
        // last stroke points are joined: the line runs along y = 80, and no blue appears near the
        // middle point.
        val id = repo.savePdfWithAnnotations(
            path,
            listOf(PdfAnnotation(0, 0.1f, 0.1f, "Hello annotated world", 0.2f, Color.RED)),
            listOf(PdfStroke(0, listOf(0.5f to 0.8f, 0.6f to 0.2f, 0.9f to 0.8f), 0.05f, Color.BLUE, straight = true)),
            entry(ContentType.PDF, path),
        )
        pdf(id).use { doc ->
            val page = PDFRenderer(doc).renderImage(0)
            // 20-point text from (20, 10) on the 200 × 100 page; "world" wraps onto a second line.
            assertTrue(page.count(20, 10, 100, 30, red) > 30)
            assertTrue(page.count(20, 30, 100, 50, red) > 30)
            assertTrue(blue(page.getPixel(140, 80)))
            assertEquals(0, page.count(100, 0, 200, 60, blue))
        }
        // Reopening the source file shows the drawing went only into the copy, because its page
        // has no red.
        PDDocument.load(File(path)).use { assertEquals(0, PDFRenderer(it).renderImage(0).count(0, 0, 200, 100, red)) }
    }

    @Test
    fun formFieldsAreListedAndFilledInACopy() = runBlocking {
        val path = File(dir, "form.pdf").also { f ->
            PDDocument().use { doc ->
                val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
                val form = PDAcroForm(doc).also { doc.documentCatalog.acroForm = it }
                // The default resources and appearance give every field Helvetica at 10 points in
                // black, so appearances can be built when values are filled in.
                form.defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA) }
                form.defaultAppearance = "/Helv 10 Tf 0 g"
                val agree = PDCheckBox(form).apply { partialName = "agree" }
                val fields = listOf(PDTextField(form).apply { partialName = "name" }, PDComboBox(form).apply {
                    partialName = "size"; setOptions(listOf("S", "M", "L"))
                }, agree)
                fields.forEachIndexed { i, field ->
                    val widget = field.widgets[0]
                    // Each rectangle's lower-left corner is 40 points below the previous one: y =
                    // 700, 660 and 620.
                    widget.rectangle = PDRectangle(50f, 700f - 40 * i, 150f, 20f)
                    widget.page = page
                    page.annotations.add(widget)
                    form.fields.add(field)
                }
                // The checkbox's normal appearance gets the states Yes and Off. Yes is the on
                // state that a filled checkbox reports.
                val states = COSDictionary().apply { listOf("Yes", "Off").forEach { setItem(it, doc.document.createCOSStream()) } }
                agree.widgets[0].appearance = PDAppearanceDictionary().apply { cosObject.setItem(COSName.N, states) }
                doc.save(f)
            }
        }.path
        val fields = repo.getPdfFormFields(path).associateBy { it.fullyQualifiedName }
        assertEquals(listOf(FormFieldType.TEXT, FormFieldType.CHOICE, FormFieldType.CHECKBOX), fields.values.map { it.type })
        assertEquals(listOf("S", "M", "L") to "Off", fields["size"]!!.options to fields["agree"]!!.currentValue)
        // The checkbox is given the string "true", and the read-back shows it stored as its on
        // state, Yes.
        val id = repo.fillPdfForm(path, entry(ContentType.PDF, path), mapOf("name" to "Ada", "size" to "M", "agree" to "true"))
        val filled = repo.getPdfFormFields(dao.getById(id)!!.filePath!!).associate { it.fullyQualifiedName to it.currentValue }
        assertEquals(mapOf("name" to "Ada", "size" to "M", "agree" to "Yes"), filled)
        // The source file's name field is still empty, so the filled values went only into the
        // copy.
        assertEquals("", repo.getPdfFormFields(path).first { it.name == "name" }.currentValue)
    }
}
