/*
 * Maps a list index to the content type of the item at that index.
 */
package com.calletor.klipsilo.ui.screen

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
