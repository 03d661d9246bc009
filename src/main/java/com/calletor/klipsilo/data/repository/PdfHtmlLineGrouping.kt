/*
 * Groups extracted PDF lines by their font size, rounded to a whole point, for use with Grouping
 * operations.
 */
package com.calletor.klipsilo.data.repository

import kotlin.math.roundToInt

class PdfHtmlLineGrouping(
    private val source: Iterable<ClipboardRepository.PdfHtmlLine>,
) : Grouping<ClipboardRepository.PdfHtmlLine, Int> {
    override fun sourceIterator(): Iterator<ClipboardRepository.PdfHtmlLine> = source.iterator()

    /**
     * For example, 11.6 pt and 12.4 pt both give key 12.
     */
    override fun keyOf(element: ClipboardRepository.PdfHtmlLine): Int = element.fontSize.roundToInt()
}
