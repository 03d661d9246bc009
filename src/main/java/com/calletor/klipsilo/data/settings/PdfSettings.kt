package com.calletor.klipsilo.data.settings

/**
 * Adjustable formatting for generated PDFs. Margins are page-to-content gaps
 * in centimetres.
 */
data class PdfSettings(
    val marginTopBottomCm: Float = 2f,
    val marginLeftRightCm: Float = 2f,
    val fontSizePt: Float = 14f,
    val lineSpacing: Float = 1.4f,
    /** Maximum output size in pixels. */
    val maxOutputPx: Int = 3000,
    val pdfFont: PdfFont = PdfFont.SYSTEM,
) {
    /**
     * Converts centimetres to points for layout, e.g. the 2 cm default gives 2 × 28.35 = 56.7 pt.
     */
    val marginTopBottomPt: Float get() = marginTopBottomCm * CM_TO_PT
    val marginLeftRightPt: Float get() = marginLeftRightCm * CM_TO_PT

    companion object {
        // 1 inch = 72 pt, 1 inch = 2.54 cm → 1 cm ≈ 28.35 pt.
        private const val CM_TO_PT = 28.35f
    }
}
