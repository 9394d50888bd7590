/*
 * Turns a per-item key function into a lazy list's index-based key lambda.
 */
package com.caldaria.merchant.ui.components

class LazyItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
