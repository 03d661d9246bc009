package com.calletor.klipsilo.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.settings.PdfFont
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Short relative time label: just now, minutes, hours or days ago.
 */
fun formatTimestamp(context: Context, timestamp: Long): String {
    // Clamped to zero so a timestamp ahead of the device clock reads as "just now" instead of a
    // negative age.
    val diff = (System.currentTimeMillis() - timestamp).coerceAtLeast(0)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
    val hours = TimeUnit.MILLISECONDS.toHours(diff)
    val days = TimeUnit.MILLISECONDS.toDays(diff)
    return when {
        minutes < 1 -> context.getString(R.string.just_now)
        minutes < 60 -> context.getString(R.string.minutes_ago, minutes)
        hours < 24 -> context.getString(R.string.hours_ago, hours)
        else -> context.getString(R.string.days_ago, days)
    }
}

/** Extra info line for a clip: type, size and — for images — resolution. */
fun clipInfo(context: Context, entry: ClipboardEntry): String {
    val path = entry.filePath ?: return typeName(context, entry.contentType)
    val file = File(path)
    // With no dot in the file name this is empty, so the label falls back to the content type name.
    val ext = file.extension.uppercase()
    val typeLabel = ext.ifBlank { typeName(context, entry.contentType) }
    // A missing file yields an empty size, which the blank filter below drops from the line.
    val size = if (file.exists()) formatSize(file.length()) else ""
    val resolution = if (entry.contentType == ContentType.IMAGE) {
        // Reads only the image dimensions without allocating pixels. If decoding fails the sizes
        // stay non-positive and no resolution is shown.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        if (opts.outWidth > 0 && opts.outHeight > 0) "${opts.outWidth}×${opts.outHeight}" else ""
    } else ""
    return listOf(typeLabel, size, resolution).filter { it.isNotBlank() }.joinToString(" • ")
}

/**
 * Binary units, e.g. 1536 bytes gives "1.5 KB". Locale.US keeps the decimal point a dot in every
 * locale.
 */
fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(Locale.US, bytes / 1024.0)
    else -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024.0))
}

fun typeName(context: Context, type: ContentType): String = context.getString(
    when (type) {
        ContentType.TEXT -> R.string.text
        ContentType.URL -> R.string.url
        ContentType.IMAGE -> R.string.image
        ContentType.PDF -> R.string.pdf
        ContentType.FILE -> R.string.file
        ContentType.LOCATION -> R.string.location
    },
)

/** Resolves a [PdfFont] choice to a Typeface (bundled Liberation fonts for the non-system families). */
fun typefaceForPdfFont(context: Context, font: PdfFont): Typeface = when (font) {
    PdfFont.SYSTEM -> Typeface.DEFAULT
    PdfFont.SANS -> Typeface.createFromAsset(context.assets, "fonts/LiberationSans-Regular.ttf")
    PdfFont.SERIF -> Typeface.createFromAsset(context.assets, "fonts/LiberationSerif-Regular.ttf")
    PdfFont.MONO -> Typeface.createFromAsset(context.assets, "fonts/LiberationMono-Regular.ttf")
}
