/*
 * Maps a list index to the content type derived from the item at that index; an out-of-range index
 * throws.
 */
package com.caldaria.merchant.ui.screens.settings

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType.invoke(item)
    }
}
