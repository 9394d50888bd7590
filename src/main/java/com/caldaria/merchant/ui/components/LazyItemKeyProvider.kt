/*
 * Turns an item key function into a key lookup by position.
 */
package com.caldaria.merchant.ui.components

private class LazyItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
