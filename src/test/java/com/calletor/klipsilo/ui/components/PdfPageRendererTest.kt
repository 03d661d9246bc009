/*
 * Builds a two-page PDF, an A4 page and then a Letter page each carrying large bold text, and
 * checks the page count, the height in points of the second page, and the rendering of the first
 * page. The rendered bitmap is sampled on a 2-pixel grid, and more than 50 pixels with a red
 * channel below 100 show that the text was actually drawn and the page is not blank white.
 */
package com.calletor.klipsilo.ui.components

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfPageRendererTest {
    @Test
    fun countsMeasuresAndRendersPages() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // PDFBox needs its resources loaded before the Helvetica font is used.
        PDFBoxResourceLoader.init(context)
        val file = File(context.cacheDir, "two.pdf")
        PDDocument().use { doc ->
            repeat(2) { i ->
                val page = PDPage(if (i == 0) PDRectangle.A4 else PDRectangle.LETTER)
                doc.addPage(page)
                PDPageContentStream(doc, page).use { cs ->
                    cs.beginText(); cs.setFont(PDType1Font.HELVETICA_BOLD, 48f); cs.newLineAtOffset(50f, 700f)
                    cs.showText("Page ${i + 1}"); cs.endText()
                }
            }
            doc.save(file)
        }
        assertEquals(2, pdfPageCount(file.path))
        // Index 1 is the Letter page, 792 pt tall.
        assertEquals(792f, pdfPageHeightPt(file.path, 1))
        // The bitmap is expected to be exactly as tall as the requested 842.
        val bitmap = renderPdfPage(file.path, 842)!!
        assertEquals(842, bitmap.height)
        var dark = 0
        for (y in 0 until bitmap.height step 2) for (x in 0 until bitmap.width step 2) {
            if (Color.red(bitmap.getPixel(x, y)) < 100) dark++
        }
        assertTrue(dark > 50)
    }
}
