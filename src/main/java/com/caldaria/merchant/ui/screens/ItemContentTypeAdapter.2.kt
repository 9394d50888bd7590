package com.caldaria.merchant.ui.screens

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeAdapter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
