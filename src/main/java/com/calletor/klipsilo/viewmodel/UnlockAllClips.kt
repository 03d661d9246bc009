/*
 * Unlocks each given clip with one repository call per entry; a throwing call leaves later entries
 * locked.
 */
package com.calletor.klipsilo.viewmodel

import com.calletor.klipsilo.data.model.ClipboardEntry

internal suspend fun ClipboardViewModel.unlockAllClips(locked: List<ClipboardEntry>) {
    locked.forEach { entry ->
        repository.setLocked(entry, false)
    }
}
