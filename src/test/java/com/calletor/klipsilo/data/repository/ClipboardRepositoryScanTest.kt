/*
 * Drives ClipboardRepository's PDF and image scanning against PDFs built on the fly, under
 * Robolectric, with an in-memory database. The helpers pdf, qr and printed produce inputs whose
 * expected text, code values and images are known in advance. Each test then calls the repository
 * through io and compares its output with those values. The database is opened per test instance
 * and closed in close, and the PDFBox loader is set up in init before any font is touched.
 */
package com.calletor.klipsilo.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardRepositoryScanTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A fresh in-memory database per test instance, so clips saved by one test never appear in
     * another's getAll.
     */
    private val db = SnipDatabase.createInMemory(context)
    /**
     * The repository receives this database's DAO, so the tests can read what it saved straight
     * from db.
     */
    private val repo = ClipboardRepository(db.clipboardItemDao(), context)

    // PdfBox-Android reads its font metrics through the loader, so before any PDType1Font is used.
    init { PDFBoxResourceLoader.init(context) }

    @After
    fun close() = db.close()

    /** Text drawn [size] pt from the page top, or an image drawn at (x, y) with its pixel size. */
    private class Item(val text: String? = null, val font: PDType1Font = PDType1Font.HELVETICA, val size: Float = 12f,
                       val y: Float = 0f, val image: Bitmap? = null, val x: Float = 50f)

    /**
     * Writes one PDF page per list to the cache dir and returns its path; an empty list yields a
     * blank page with no content.
     */
    private fun pdf(name: String, vararg pages: List<Item>): String {
        val file = File(context.cacheDir, name)
        PDDocument().use { doc ->
            for (items in pages) {
                // PDPage() with no size is US Letter, 792 pt tall, which is the mediaBox height
                // used below.
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use { cs ->
                    for (it in items) {
                        // PDF y runs upward, so y from the top is flipped: an Item at y = 60 gets
                        // its text baseline at 792 − 60 = 732 pt.
                        val top = page.mediaBox.height - it.y
                        if (it.image != null) {
                            val img = LosslessFactory.createFromImage(doc, it.image)
                            // drawImage places the lower-left corner, so the image is moved down
                            // by its height to keep its top edge at `top`; one pixel becomes one
                            // point.
                            cs.drawImage(img, it.x, top - it.image.height, it.image.width.toFloat(), it.image.height.toFloat())
                        } else {
                            cs.beginText(); cs.setFont(it.font, it.size); cs.newLineAtOffset(it.x, top)
                            cs.showText(it.text); cs.endText()
                        }
                    }
                }
            }
            // Saving inside use makes sure the document is written before it is closed.
            doc.save(file)
        }
        return file.path
    }

    /**
     * Encodes the value as a size×size QR matrix and copies it pixel by pixel into a bitmap, black
     * where the matrix bit is set and white elsewhere.
     */
    private fun qr(value: String, size: Int = 240): Bitmap {
        val m = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            for (y in 0 until size) for (x in 0 until size) setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    /** An image of printed text, one line per string, drawn large with Canvas. */
    private fun printed(vararg lines: String): Bitmap {
        val paint = Paint().apply { textSize = 40f; color = Color.BLACK; isAntiAlias = true }
        // 520 px wide, 60 px per line plus 20 px, so two lines give a 140 px tall image.
        return Bitmap.createBitmap(520, 60 * lines.size + 20, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            // Baselines sit at 60, 120, … px, and 40 px text keeps each line inside its own band.
            lines.forEachIndexed { i, line -> Canvas(this).drawText(line, 10f, 60f * (i + 1), paint) }
        }
    }

    /**
     * A PDF entry whose previewText "report.pdf" provides the "report" stem seen in the saved
     * image names below.
     */
    private fun entry(path: String) =
        ClipboardEntry(id = 1, contentType = ContentType.PDF, filePath = path, previewText = "report.pdf", timestamp = 0)

    /**
     * Runs the suspending repository call on the IO dispatcher and blocks the test thread until
     * the result is returned.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    @Test
    fun readsPdfTextAndMakesHtmlWithHeadingsAndParagraphs() {
        val path = pdf(
            "doc.pdf",
            listOf(
                Item("Annual Report", PDType1Font.HELVETICA_BOLD, 24f, 60f),
                Item("Sales", PDType1Font.HELVETICA_BOLD, 18f, 100f),
                Item("Sales grew in the north", y = 130f),
                Item("and in the south.", y = 144f),
                Item("Costs < plan & budget", PDType1Font.HELVETICA_OBLIQUE, y = 180f),
                Item("More body text here.", y = 194f),
                Item("Outlook", PDType1Font.HELVETICA_BOLD, 20f, 230f),
            ),
        )
        // A blank page has no text, so extraction gives null and not an empty string.
        assertTrue(io { repo.extractPdfText(path) }!!.contains("Sales grew in the north"))
        assertNull(io { repo.extractPdfText(pdf("blank.pdf", emptyList())) })

        val html = io { repo.pdfToHtml(path) }
        assertEquals(
            "<html><head><meta charset=\"utf-8\"></head><body><h1><b>Annual Report</b></h1>" +
                "<h3><b>Sales</b></h3><p>Sales grew in the north and in the south.</p>" +
                "<p><i>Costs &lt; plan &amp; budget</i> More body text here.</p>" +
                "<h2><b>Outlook</b></h2></body></html>",
            html,
        )
        // A PDF with no text gives an empty string, not an empty html skeleton.
        assertEquals("", io { repo.pdfToHtml(pdf("blank.pdf", emptyList())) })
    }

    @Test
    fun savesRenderedPagesAndEmbeddedImagesAsImageClips() {
        val photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val tiny = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val path = pdf(
            "pics.pdf",
            listOf(Item("Page one", y = 60f), Item(image = photo, y = 100f), Item(image = tiny, y = 300f)),
            listOf(Item("Page two", y = 60f)),
        )
        // The first call makes one clip per page, so two here; the second saves page 0's embedded
        // images but counts only the 200×100 photo, not the 16×16 square.
        assertEquals(2, io { repo.saveImagesFromPdf(path, entry(path)) })
        assertEquals(1, io { repo.savePdfPageImagesAsClips(path, 0, entry(path)) })
        // Sorting by id puts the clips in save order: both rendered pages first, then the embedded
        // image.
        val clips = runBlocking { db.clipboardItemDao().getAll() }.sortedBy { it.id }
        // The page's image takes the page's name, made unique beside the rendered page's file.
        assertEquals(listOf("report_p1.jpg", "report_p2.jpg", "report_p1_1.jpg"), clips.map { it.previewText })
        assertTrue(clips.all { it.contentType == ContentType.IMAGE })
        val page = BitmapFactory.decodeFile(clips[0].filePath)
        // The rendered page is expected 2400 px tall for a 792 pt Letter page.
        assertEquals(2400, page.height)
        val image = BitmapFactory.decodeFile(clips[2].filePath)
        assertEquals(200 to 100, image.width to image.height)
        // Embedded images are expected in the app's files/img directory at their own pixel size,
        // not rescaled.
        assertEquals(File(context.filesDir, "img"), File(clips[2].filePath!!).parentFile)
    }

    @Test
    fun findsQrCodesInAnImageAndOnAPdfPage() {
        val png = File(context.cacheDir, "code.png")
        png.outputStream().use { qr("https://example.com/qr").compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Reads the code back from a PNG on disk; the result is a list of every value found.
        assertEquals(listOf("https://example.com/qr"), io { repo.scanImageForQr(png.path) })

        val path = pdf(
            "codes.pdf",
            listOf(Item("No code here", y = 60f)),
            listOf(Item(image = qr("first", 160), y = 60f), Item(image = qr("second", 160), x = 300f, y = 400f)),
        )
        // Page indexes are zero-based, so page 0 is the text-only page and gives an empty list.
        assertEquals(emptyList<String>(), io { repo.scanPdfPageForQr(path, 0) })
        // The two codes sit in different corners of page 1; comparing sets drops any claim about
        // the order they are found in.
        assertEquals(setOf("first", "second"), io { repo.scanPdfPageForQr(path, 1) }.toSet())
    }

    @Test
    fun ocrReadsThePrintedWordsOfPages() {
        val path = pdf(
            "scan.pdf",
            listOf(Item(image = printed("Quarterly invoice", "Payment due today"), y = 60f)),
            listOf(Item(image = printed("Second page"), y = 60f)),
        )
        // OCR runs on the page's pixels, since the words exist only inside the embedded bitmap and
        // not as PDF text.
        val page = io { repo.ocrPdfPage(path, 0) }
        // The OCR text itself is the failure message, so a mismatch shows what was read.
        assertTrue(page, page.contains("Quarterly invoice") && page.contains("Payment due today"))
        val all = io { repo.ocrPdfToText(path) }
        // Pages are expected to be joined by one blank line, with the last line of page 1 directly
        // before the first of page 2.
        assertTrue(all, Regex("Payment due today\n\nSecond page").containsMatchIn(all))
    }

    @Test
    fun findsLinksAndPhoneNumbersFromTextCodesAndOcr() {
        val path = pdf(
            "links.pdf",
            listOf(
                Item("Visit https://example.com/docs today", y = 60f),
                Item("Call +45 12 34 56 78 now", y = 80f),
                Item("Again: https://example.com/docs", y = 100f),
                Item(image = qr("tel:+4587654321", 160), y = 140f),
            ),
            listOf(Item(image = printed("See www.example.org"), y = 60f), Item(image = qr("https://example.net/qr", 160), y = 300f)),
        )
        // Links and numbers are collected from PDF text, QR codes and OCR across every page.
        val found = io { repo.scanPdfForLinks(path) }
        // The docs link occurs twice in the text, yet must appear once in the result.
        assertEquals(found.distinct(), found)
        // The boolean marks phone numbers. A number from text keeps its spaces, and one from a
        // tel: code loses that prefix.
        assertEquals(
            setOf(
                ScannedItem("+45 12 34 56 78", true),
                ScannedItem("https://example.com/docs", false),
                ScannedItem("+4587654321", true),
                ScannedItem("www.example.org", false),
                ScannedItem("https://example.net/qr", false),
            ),
            found.toSet(),
        )
    }
}
