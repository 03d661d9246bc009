package com.calletor.klipsilo.data.settings

/**
 * Fonts available for PDF generation.
 */
enum class PdfFont {
    /** The device's default typeface. */
    SYSTEM,
    /** Bundled sans-serif (Liberation Sans). */
    SANS,
    /** Bundled serif (Liberation Serif). */
    SERIF,
    /** Bundled monospace (Liberation Mono). */
    MONO,
}
