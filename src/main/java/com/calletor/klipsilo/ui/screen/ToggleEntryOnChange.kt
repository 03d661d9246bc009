/*
 * Adds an entry's id to the shared selection list, or removes it if present, when called as a
 * Boolean change callback.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.MutableState
import com.calletor.klipsilo.data.model.ClipboardEntry

internal class ToggleEntryOnChange(
    private val entry: ClipboardEntry,
    private val selectedIds: MutableState<List<Long>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Assigning a new list instead of mutating the old one lets the MutableState see the
        // change.
        selectedIds.value =
            if (selectedIds.value.contains(entry.id)) {
                selectedIds.value - entry.id
            } else {
                selectedIds.value + entry.id
            }
    }
}
