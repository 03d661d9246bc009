/*
 * Joins the text bodies of the entries into one new text snip and shows a toast with the outcome.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.model.ClipboardEntry

suspend fun ClipboardViewModel.combineTextClips(entries: List<ClipboardEntry>) {
    // Unreadable entries become empty strings but still get a separator, so "a", null, "b" gives
    // "a\n\n\n\nb".
    val combined = entries.map { entry -> repository.readTextBody(entry) ?: "" }.joinToString("\n\n")
    // Nothing readable to combine
    if (combined.isBlank()) {
        toast(localizedString(R.string.clip_save_failed))
        return
    }
    createTextSnip(combined, false)
    toast(localizedString(R.string.texts_combined))
}
