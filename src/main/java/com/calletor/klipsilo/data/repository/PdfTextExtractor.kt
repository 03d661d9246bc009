/*
 * Records each non-blank text run that PDFBox emits while stripping as a line with its text, first
 * y position, largest font size and bold and italic flags. A flag is set when at least half of the
 * characters use a font whose name contains that style word.
 */
package com.calletor.klipsilo.data.repository

import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import kotlin.math.max

internal class PdfTextExtractor : PDFTextStripper() {
    private val mutableLines = mutableListOf<ClipboardRepository.PdfHtmlLine>()

    /**
     * A read-only view over the backing list, so it also shows lines added later.
     */
    val lines: List<ClipboardRepository.PdfHtmlLine>
        get() = mutableLines

    override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
        if (text.isBlank()) return
        var boldChars = 0
        var italicChars = 0
        var fontSize = 0f
        var total = 0
        textPositions.forEach { position ->
            val fontName = position.font?.name?.lowercase() ?: ""
            if ("bold" in fontName) boldChars++
            if ("italic" in fontName || "oblique" in fontName) italicChars++
            fontSize = max(fontSize, position.fontSizeInPt)
            total++
        }
        // Without this guard, an empty run would give 0 >= 0 and mark both flags true.
        if (total == 0) return
        val firstPosition = textPositions.firstOrNull()
        mutableLines.add(
            ClipboardRepository.PdfHtmlLine(
                text = text,
                y = firstPosition?.y ?: 0f,
                fontSize = fontSize,
                bold = boldChars * 2 >= total,
                italic = italicChars * 2 >= total,
            ),
        )
    }
}
