/*
 * Adapts a two-argument key function into an index-only lookup over a fixed page list.
 */
package com.calletor.klipsilo.ui.screen

internal class IndexedItemKey(
    private val key: (Int, PdfPageEntry) -> Any,
    private val items: List<PdfPageEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
