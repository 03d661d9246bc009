// Stands in for android.graphics.pdf.PdfDocument under Robolectric, which lacks its native PDF
// writer: each page is a canvas on a white bitmap, and writeTo writes a real PDF through
// PdfBox-Android with one image per page, each page as large in points as its PageInfo says.
package com.calletor.klipsilo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val finished = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null

    /** The native document is never made. */
    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        // Pages up to 1200 points a side are drawn at 2 pixels a point, to stay legible.
        val scale = if (maxOf(info.pageWidth, info.pageHeight) <= 1200) 2 else 1
        val bitmap = Bitmap.createBitmap(info.pageWidth * scale, info.pageHeight * scale, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        canvas.scale(scale.toFloat(), scale.toFloat())
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
        current = page to bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val (open, bitmap) = current ?: throw IllegalStateException("no page started")
        require(page === open) { "invalid page" }
        finished += page.info to bitmap
        current = null
        ReflectionHelpers.callInstanceMethod<Any>(page, "finish")
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = finished.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for ((info, bitmap) in finished) {
                val width = info.pageWidth.toFloat()
                val height = info.pageHeight.toFloat()
                val page = PDPage(PDRectangle(width, height))
                doc.addPage(page)
                val image = LosslessFactory.createFromImage(doc, bitmap)
                PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, width, height) }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() {
        finished.forEach { it.second.recycle() }
        finished.clear()
    }
}
