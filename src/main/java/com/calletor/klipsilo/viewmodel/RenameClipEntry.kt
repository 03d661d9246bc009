package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

/** Renames a clip. Returns true on success. */
suspend fun ClipboardViewModel.renameClipEntry(
    entry: ClipboardEntry,
    newName: String?,
): Boolean = repository.renameClip(entry, newName)
