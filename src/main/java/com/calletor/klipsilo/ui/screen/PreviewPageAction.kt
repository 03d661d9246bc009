/*
 * Opens the preview for a page by storing its originalIndex, not its current list position, in the
 * shared preview state.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.MutableState

internal class PreviewPageAction(
    private val page: PdfPageEntry,
    private val previewOriginalIndexState: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        previewOriginalIndexState.value = page.originalIndex
    }
}
