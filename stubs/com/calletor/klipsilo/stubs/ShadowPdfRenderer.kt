// Stand-in for android.graphics.pdf.PdfRenderer (and its Page) under Robolectric, which has no
// working renderer: a shadow that counts, measures and renders pages through PdfBox-Android.
package com.calletor.klipsilo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal var document: PDDocument? = null

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext())
        // Reads the whole descriptor from its start, as the native renderer does. The stream is
        // left open: closing it would close the caller's descriptor.
        val stream = FileInputStream(input.fileDescriptor)
        stream.channel.position(0)
        document = PDDocument.load(stream.readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = checkNotNull(document) { "document is closed" }.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until getPageCount()) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        document?.close()
        document = null
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var pageIndex = 0
    private var widthPt = 0
    private var heightPt = 0

    @Implementation
    protected fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        pageIndex = index
        // The page's size in points (1/72 inch), as the platform reports it.
        val box = checkNotNull(renderer.document).getPage(index).cropBox
        widthPt = box.width.toInt()
        heightPt = box.height.toInt()
    }

    @Implementation
    protected fun getIndex(): Int = pageIndex

    @Implementation
    protected fun getWidth(): Int = widthPt

    @Implementation
    protected fun getHeight(): Int = heightPt

    /**
     * Draws the page into [destination]: [transform] maps page points to bitmap pixels; without
     * one, the page is stretched over [destClip] or the whole bitmap, as the platform does.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val clip = destClip ?: Rect(0, 0, destination.width, destination.height)
        val matrix = transform ?: Matrix().apply {
            setScale(clip.width().toFloat() / widthPt, clip.height().toFloat() / heightPt)
            postTranslate(clip.left.toFloat(), clip.top.toFloat())
        }
        val values = FloatArray(9).also(matrix::getValues)
        val scale = maxOf(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], 0.1f)
        val image = PDFRenderer(checkNotNull(renderer.document)).renderImage(pageIndex, scale)
        Canvas(destination).apply {
            clipRect(clip)
            concat(matrix)
            scale(1f / scale, 1f / scale)
            drawBitmap(image, 0f, 0f, null)
        }
        image.recycle()
    }

    @Implementation
    protected fun close() {}
}
