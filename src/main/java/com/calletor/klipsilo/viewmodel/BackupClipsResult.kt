/*
 * Forwards a backup request to the repository's backupClipsToZip with the given Uri and entries
 * and returns its BackupResult unchanged.
 */
package com.calletor.klipsilo.viewmodel

import android.net.Uri
import com.calletor.klipsilo.data.model.ClipboardEntry
import com.calletor.klipsilo.data.repository.BackupResult

internal suspend fun ClipboardViewModel.backupClipsResult(uri: Uri, entries: List<ClipboardEntry>): BackupResult {
    return repository.backupClipsToZip(uri, entries)
}
