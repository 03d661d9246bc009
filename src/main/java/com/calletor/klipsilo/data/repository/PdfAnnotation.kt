package com.calletor.klipsilo.data.repository

/**
 * A text annotation on a PDF page. `pageIndex` / `xFraction` / `yFraction`
 * give where it is placed; `text` is its content and `sizeFraction` its
 * size relative to the page.
 */
data class PdfAnnotation(
    val pageIndex: Int,
    val xFraction: Float,
    val yFraction: Float,
    val text: String,
    val sizeFraction: Float,
    /** ARGB colour of the text; black default. */
    val color: Int = 0xFF000000.toInt(),
)
