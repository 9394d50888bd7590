/*
 * Turns a per-item key function into a lazy grid's index-based key lambda.
 */
package com.caldaria.merchant.ui.components

class GridItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
