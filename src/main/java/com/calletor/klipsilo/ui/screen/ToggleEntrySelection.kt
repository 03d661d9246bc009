/*
 * Adds an entry's id to the shared selection list, or removes it if present, when called as a
 * no-argument click callback.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.MutableState
import com.calletor.klipsilo.data.model.ClipboardEntry

internal class ToggleEntrySelection(
    private val entry: ClipboardEntry,
    private val selectedIds: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Adding the id only when it is absent keeps it from appearing twice in the list.
        selectedIds.value =
            if (selectedIds.value.contains(entry.id)) {
                selectedIds.value - entry.id
            } else {
                selectedIds.value + entry.id
            }
    }
}
