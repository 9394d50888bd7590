/*
 * Maps a grid index to the key of the item at that index. An index outside the list throws.
 */
package com.caldaria.merchant.ui.screens

private class ProductListScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
