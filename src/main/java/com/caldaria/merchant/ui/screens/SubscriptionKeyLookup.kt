/*
 * Maps a list index to that item's key using the given function.
 */
package com.caldaria.merchant.ui.screens

class SubscriptionKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
