/*
 * Passes the entry to the repository's clipboard copy and returns its Boolean result.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun ClipboardViewModel.copyToClipboardOk(entry: ClipboardEntry): Boolean {
    return repository.copyToClipboard(entry)
}
