/*
 * Persists PdfSettings in the private "pdf_settings" SharedPreferences file, one key per field.
 * load rebuilds a PdfSettings from the stored values, and any key that is missing falls back to
 * the data class default. save writes all six fields in a single edit. Both methods must use the
 * same key constants, and the font is stored as its enum constant name.
 */
package com.calletor.klipsilo.data.settings

import android.content.Context

/**
 * SharedPreferences-backed store for [PdfSettings].
 */
object PdfSettingsStore {

    private const val PREFS_NAME = "pdf_settings"
    private const val KEY_MARGIN_TOP_BOTTOM_CM = "margin_top_bottom_cm"
    private const val KEY_MARGIN_LEFT_RIGHT_CM = "margin_left_right_cm"
    private const val KEY_FONT_SIZE_PT = "font_size_pt"
    private const val KEY_LINE_SPACING = "line_spacing"
    private const val KEY_MAX_OUTPUT_PX = "max_output_px"
    private const val KEY_PDF_FONT = "pdf_font"

    fun load(context: Context): PdfSettings {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Fallback values come from a default-constructed PdfSettings, so a missing font_size_pt
        // key gives 14f and a missing max_output_px key gives 3000.
        val defaults = PdfSettings()
        return PdfSettings(
            marginTopBottomCm = prefs.getFloat(KEY_MARGIN_TOP_BOTTOM_CM, defaults.marginTopBottomCm),
            marginLeftRightCm = prefs.getFloat(KEY_MARGIN_LEFT_RIGHT_CM, defaults.marginLeftRightCm),
            fontSizePt = prefs.getFloat(KEY_FONT_SIZE_PT, defaults.fontSizePt),
            lineSpacing = prefs.getFloat(KEY_LINE_SPACING, defaults.lineSpacing),
            maxOutputPx = prefs.getInt(KEY_MAX_OUTPUT_PX, defaults.maxOutputPx),
            pdfFont = runCatching {
                // valueOf throws when the stored name matches no PdfFont constant. runCatching
                // turns that throw into the SYSTEM default.
                PdfFont.valueOf(prefs.getString(KEY_PDF_FONT, defaults.pdfFont.name)!!)
            }.getOrDefault(defaults.pdfFont),
        )
    }

    /**
     * apply updates the in-memory prefs at once and writes to disk in the background, so save
     * reports no success or failure.
     */
    fun save(context: Context, settings: PdfSettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_MARGIN_TOP_BOTTOM_CM, settings.marginTopBottomCm)
            .putFloat(KEY_MARGIN_LEFT_RIGHT_CM, settings.marginLeftRightCm)
            .putFloat(KEY_FONT_SIZE_PT, settings.fontSizePt)
            .putFloat(KEY_LINE_SPACING, settings.lineSpacing)
            .putInt(KEY_MAX_OUTPUT_PX, settings.maxOutputPx)
            .putString(KEY_PDF_FONT, settings.pdfFont.name)
            .apply()
    }
}
