package com.calletor.klipsilo.viewmodel

import android.net.Uri

import com.calletor.klipsilo.data.repository.RestoreResult

/** Restores clips from a backup ZIP and returns the outcome. */
suspend fun ClipboardViewModel.restoreClipsResult(zipUri: Uri): RestoreResult =
    repository.restoreClipsFromZip(zipUri)
