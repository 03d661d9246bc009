/*
 * Reports a null type for each page index, though an index outside items still throws when it is
 * read.
 */
package com.calletor.klipsilo.ui.screen

internal class IndexedItemType(
    private val items: List<PdfPageEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
