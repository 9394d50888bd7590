/*
 * Adapts a per-item content-type function into an index-based lookup over the items.
 */
package com.caldaria.merchant.ui.screens

class SubscriptionContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
