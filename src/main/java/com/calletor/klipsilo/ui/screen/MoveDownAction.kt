/*
 * Wraps a moveDown call on the shared pages state as a no-argument callback, with the index fixed
 * when the action is created.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.MutableState

internal class MoveDownAction(private val index: Int, private val pagesState: MutableState<List<PdfPageEntry>>) : () -> Unit {
    override fun invoke() = moveDown(pagesState, index)
}
