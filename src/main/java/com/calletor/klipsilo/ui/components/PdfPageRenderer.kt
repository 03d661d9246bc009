package com.calletor.klipsilo.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

// Upper bound for the longest side of a rendered page, regardless of the requested size.
private const val MAX_RENDER_DIM = 4096

/**
 * Renders a single page from a PDF file to a Bitmap using Android's built-in PdfRenderer.
 *
 * The page index is clamped to the document's page range.
 *
 * Returns null if the file cannot be opened or read, or if it has no pages.
 */
fun renderPdfPage(filePath: String, maxDimension: Int, pageIndex: Int = 0): Bitmap? {
    // Opening fails outside the try, so only a descriptor that actually opened is handed to use
    // and closed.
    val fd = try {
        ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
    } catch (e: Exception) {
        return null
    }
    return try {
        fd.use { descriptor ->
            PdfRenderer(descriptor).use { pdf ->
                if (pdf.pageCount == 0) return@use null
                val index = pageIndex.coerceIn(0, pdf.pageCount - 1)
                pdf.openPage(index).use { page ->
                    val effectiveMaxDim = minOf(maxDimension, MAX_RENDER_DIM)
                    // Fits the page inside a square box while keeping its aspect ratio, e.g.
                    // 612×792 pt with max 1000 gives scale 1.2626 and a 772×1000 bitmap.
                    val scale = minOf(effectiveMaxDim.toFloat() / page.width, effectiveMaxDim.toFloat() / page.height)
                    val width = (page.width * scale).toInt()
                    val height = (page.height * scale).toInt()
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // A new bitmap is transparent, so areas the page does not paint would show
                    // through without a white fill.
                    bitmap.eraseColor(Color.WHITE)
                    val matrix = Matrix().apply { postScale(scale, scale) }
                    page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns the number of pages in the PDF file, or 0 if it cannot be opened or read.
 */
fun pdfPageCount(filePath: String): Int {
    val fd = try {
        ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
    } catch (e: Exception) {
        return 0
    }
    return try {
        fd.use { descriptor ->
            PdfRenderer(descriptor).use { pdf -> pdf.pageCount }
        }
    } catch (e: Exception) {
        0
    }
}

/**
 * Returns the height of the given page in points, or 0 if the file cannot be opened or read.
 * The page index is clamped to the document's page range.
 */
fun pdfPageHeightPt(filePath: String, pageIndex: Int = 0): Float {
    val fd = try {
        ParcelFileDescriptor.open(File(filePath), ParcelFileDescriptor.MODE_READ_ONLY)
    } catch (e: Exception) {
        return 0f
    }
    return try {
        // With zero pages coerceIn(0, -1) throws, and the catch turns that into 0f.
        fd.use { descriptor ->
            PdfRenderer(descriptor).use { pdf ->
                val index = pageIndex.coerceIn(0, pdf.pageCount - 1)
                pdf.openPage(index).use { page -> page.height.toFloat() }
            }
        }
    } catch (e: Exception) {
        0f
    }
}
