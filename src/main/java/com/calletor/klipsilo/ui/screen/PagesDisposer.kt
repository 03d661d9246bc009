/*
 * Recycles each page bitmap held in the pages state when the disposable effect ends, skipping
 * entries whose bitmap is null.
 */
package com.calletor.klipsilo.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PagesDisposer(private val pagesState: MutableState<List<PdfPageEntry>>) : DisposableEffectResult {
    override fun dispose() {
        // Reads the state at dispose time, so bitmaps of pages already removed from the list are
        // not recycled here.
        pagesState.value.forEach { it.bitmap?.recycle() }
    }
}
