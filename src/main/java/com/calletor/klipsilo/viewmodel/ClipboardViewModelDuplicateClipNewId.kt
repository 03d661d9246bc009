/*
 * Hands the entry to the repository's duplicateEntry and returns its Long result unchanged.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun duplicateClipNewId(model: ClipboardViewModel, entry: ClipboardEntry): Long =
    model.repository.duplicateEntry(entry)
