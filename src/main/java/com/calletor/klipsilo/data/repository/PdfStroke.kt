package com.calletor.klipsilo.data.repository

/**
 * A drawn stroke on a PDF page. `pageIndex` is the page it belongs to;
 * `points` are its coordinates relative to the page, and `widthFraction`
 * is the stroke width relative to the page.
 */
data class PdfStroke(
    val pageIndex: Int,
    val points: List<Pair<Float, Float>>,
    val widthFraction: Float,
    /** ARGB colour of the line. Black by default. */
    val color: Int = 0xFF000000.toInt(),
    /** Whether the stroke is a straight line rather than a freehand path. */
    val straight: Boolean = false,
)
