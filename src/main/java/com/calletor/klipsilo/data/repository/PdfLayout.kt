package com.calletor.klipsilo.data.repository

import com.calletor.klipsilo.data.settings.PdfFont

/**
 * Page layout for generated PDFs: margins, font size, line spacing and
 * [font]. The text width assumes a page width of 595 points.
 */
internal data class PdfLayout(
    val marginTopBottomPt: Float,
    val marginLeftRightPt: Float,
    val fontSizePt: Float,
    val lineSpacing: Float,
    val font: PdfFont = PdfFont.SYSTEM,
) {
    /**
     * Both side margins come off the fixed 595-point width; margins of 50 leave 495 points.
     */
    val textWidth: Float get() = A4_WIDTH_PT - 2 * marginLeftRightPt
    val baseLineHeight: Float get() = fontSizePt * lineSpacing
}
