/*
 * Maps a grid index to the content type of the item stored at that index.
 */
package com.caldaria.merchant.ui.screens

private class ProductListScreenItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
