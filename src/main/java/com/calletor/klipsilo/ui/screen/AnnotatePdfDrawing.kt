/*
 * Renders text notes and pen strokes onto a page bitmap, and converts screen taps back into page
 * positions so notes can be picked by tapping. Positions and sizes are stored as fractions: x
 * against bitmap width, while y, text size and stroke width are against bitmap height.
 * drawAnnotations and annotationHitTest both wrap text at 95% of the bitmap width using the
 * default typeface, so the area tested for a tap matches the drawn block. mapTapToFraction uses
 * fittedRect to undo letterboxing, pan and zoom, and yields the fractions that annotationHitTest
 * compares against a note's anchor.
 */
package com.calletor.klipsilo.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.repository.PdfAnnotation
import com.calletor.klipsilo.data.repository.PdfStroke
import com.calletor.klipsilo.data.repository.wrapAnnotationText

@Composable
internal fun RowScope.ClearAllStrokesLabel(context: Context) {
    // Uses the theme's error color instead of the default text color, and reads the label from
    // string resources through the passed context.
    Text(
        text = context.getString(R.string.clear_all_strokes),
        color = MaterialTheme.colorScheme.error,
    )
}

@Composable
internal fun OkIcon(context: Context) {
    // The content description gives screen readers a spoken label for the check icon.
    Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = context.getString(R.string.ok),
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * Draw annotations onto a copy of [base].
 *
 * `sizeFraction` is a fraction of the **bitmap height** (not shorter side).
 * If [highlightIndex] is set, that annotation gets a colored rounded-rect border
 * around it.
 */
fun drawAnnotations(
    base: Bitmap,
    annotations: List<PdfAnnotation>,
    strokes: List<PdfStroke>,
    highlightIndex: Int? = null,
): Bitmap {
    // Drawing goes onto a mutable ARGB_8888 copy, which a Canvas can draw into, so the caller's
    // base bitmap stays unchanged.
    val out = base.copy(Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(out)

    annotations.forEachIndexed { index, a ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = a.color
            // Text size scales with page height, so 0.02 on a 2000 px tall bitmap gives 40 px text
            // at any render resolution.
            textSize = a.sizeFraction * out.height
            typeface = Typeface.DEFAULT
        }

        val xPx = a.xFraction * out.width
        val yPx = a.yFraction * out.height

        // Wrap text at ~95% of bitmap width so long notes don't run off the page.
        val lines = wrapAnnotationText(a.text, paint, (out.width * 0.95f).toInt())
        val lineHeight = paint.fontSpacing
        val widestPx = lines.maxOfOrNull { paint.measureText(it) } ?: 0f
        val totalHeight = lineHeight * lines.size

        // The border is drawn before the text lines, so the text paints over it. Its height is the
        // line count times font spacing, the same block annotationHitTest measures.
        if (highlightIndex == index) {
            val pad = 8f
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF3F51B5.toInt()
                style = Paint.Style.STROKE
                strokeWidth = 5f
            }
            canvas.drawRoundRect(
                xPx - pad,
                yPx - pad,
                xPx + widestPx + pad,
                yPx + totalHeight + pad,
                10f,
                10f,
                borderPaint,
            )
        }

        // ascent() is negative, so subtracting it moves the first baseline down, placing the top
        // of the text at yPx rather than the baseline.
        var y = yPx - paint.ascent()  // baseline of first line
        lines.forEach { line ->
            canvas.drawText(line, xPx, y, paint)
            y += lineHeight
        }
    }

    // Strokes are drawn after all annotations, so ink lies over any text it crosses.
    strokes.forEach { s ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = s.color
            strokeWidth = s.widthFraction * out.height
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val pts = s.points
        // A stroke with no points is skipped, because first() would throw on an empty list.
        if (pts.isNotEmpty()) {
            val path = Path()
            path.moveTo(pts.first().first * out.width, pts.first().second * out.height)
            // Straight stroke -> just endpoints.
            // Freehand -> follow every point.
            if (s.straight && pts.size > 1) {
                // A straight stroke uses only its first and last points. A straight stroke with a
                // single point falls through to the else branch, where drop(1) adds no segments.
                val last = pts.last()
                path.lineTo(last.first * out.width, last.second * out.height)
            } else {
                pts.drop(1).forEach { (xf, yf) ->
                    path.lineTo(xf * out.width, yf * out.height)
                }
            }
            canvas.drawPath(path, paint)
        }
    }
    // Detaches the canvas from the bitmap before returning it.
    canvas.setBitmap(null)
    return out
}

/** Fit-to-screen math: where the bitmap sits in a container. */
internal fun fittedRect(container: IntSize, bmpW: Int, bmpH: Int): Rect {
    val sw = container.width.toFloat()
    val sh = container.height.toFloat()
    // For an empty container or bitmap, the whole container is returned, so callers always get a
    // rect.
    if (sw <= 0f || sh <= 0f || bmpW <= 0 || bmpH <= 0) return Rect(0f, 0f, sw, sh)
    val bmpAspect = bmpW.toFloat() / bmpH
    val screenAspect = sw / sh
    // A 1000x1000 bitmap (aspect 1) in a 1000x2000 container (aspect 0.5) is wider than the
    // container, so it fills the width with 1000 px height and is centered vertically, giving
    // Rect(0, 500, 1000, 1500).
    return if (bmpAspect > screenAspect) {
        val dw = sw; val dh = sw / bmpAspect
        Rect(0f, (sh - dh) / 2f, dw, (sh - dh) / 2f + dh)
    } else {
        val dh = sh; val dw = sh * bmpAspect
        Rect((sw - dw) / 2f, 0f, (sw - dw) / 2f + dw, dh)
    }
}

/**
 * True if the tap at fraction ([fx], [fy]) lands on the annotation's text block.
 * Text anchors top-left at ([xFraction], [yFraction]).
 *
 * [bitmapWidth]/[bitmapHeight] are the **bitmap** dims so we can size sizeFraction
 * against bitmap height (matches [drawAnnotations]).
 */
fun annotationHitTest(
    fx: Float,
    fy: Float,
    xFraction: Float,
    yFraction: Float,
    text: String,
    sizeFraction: Float,
    bitmapWidth: Int,
    bitmapHeight: Int,
): Boolean {
    // Blank text can never be hit, and zero bitmap dimensions would otherwise lead to division by
    // zero below.
    if (text.isBlank() || bitmapWidth <= 0 || bitmapHeight <= 0) return false
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = sizeFraction * bitmapHeight
        typeface = Typeface.DEFAULT
    }
    val lines = wrapAnnotationText(text, paint, (bitmapWidth * 0.95f).toInt())
    val widestPx = lines.maxOfOrNull { paint.measureText(it) } ?: 0f
    val wFrac = widestPx / bitmapWidth
    val hFrac = (paint.fontSpacing * lines.size) / bitmapHeight
    // Pad the hit area by 5% on every side.
    val pad = 0.05f
    return fx >= xFraction - pad &&
        fx <= xFraction + wFrac + pad &&
        fy >= yFraction - pad &&
        fy <= yFraction + hFrac + pad
}

internal fun mapTapToFraction(
    tap: Offset,
    container: IntSize,
    bmpW: Int,
    bmpH: Int,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
): Pair<Float, Float> {
    // Invert the layout transform (pan, then zoom around the container center).
    val rect = fittedRect(container, bmpW, bmpH)
    val sw = container.width.toFloat()
    val sh = container.height.toFloat()
    if (sw <= 0f || sh <= 0f || rect.width <= 0f || rect.height <= 0f) {
        // When no layout is available, the tap maps to the page center.
        return 0.5f to 0.5f
    }
    // A scale of zero or less is treated as 1, which avoids dividing by zero.
    val s = if (scale > 0f) scale else 1f
    val xu = tap.x - offsetX
    val yu = tap.y - offsetY
    // With a container 1000 px wide, scale 2, no pan and a tap at x = 750, lx = (750 - 500) / 2 +
    // 500 = 625.
    val lx = (xu - sw / 2f) / s + sw / 2f
    val ly = (yu - sh / 2f) / s + sh / 2f
    val bxRaw = ((lx - rect.left) / rect.width) * bmpW
    val byRaw = ((ly - rect.top) / rect.height) * bmpH
    // Taps in the letterbox margins are clamped to the page edge, so the returned fractions stay
    // within 0..1.
    val bx = bxRaw.coerceIn(0f, bmpW.toFloat())
    val by = byRaw.coerceIn(0f, bmpH.toFloat())
    return bx / bmpW to by / bmpH
}
