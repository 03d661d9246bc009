package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

/** Returns whether the file was successfully exported to Downloads. */
suspend fun ClipboardViewModel.saveFileToDownloadsResult(entry: ClipboardEntry): Boolean =
    repository.saveFileToDownloads(entry)
