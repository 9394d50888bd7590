/*
 * Maps a list index to the key derived from the item at that index.
 */
package com.caldaria.merchant.ui.screens.settings

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key.invoke(item)
    }
}
