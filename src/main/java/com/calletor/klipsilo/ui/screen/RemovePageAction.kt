/*
 * Removes the page at the captured list index by assigning a new filtered list, so observers of
 * the state see the change.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.MutableState

internal class RemovePageAction(private val pagesState: MutableState<List<PdfPageEntry>>, private val index: Int) : () -> Unit {
    override fun invoke() {
        // An index outside the list matches no element, so the list's contents stay the same.
        pagesState.value = pagesState.value.filterIndexed { i, _ -> i != index }
    }
}
