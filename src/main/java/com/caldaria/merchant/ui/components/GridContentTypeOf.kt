/*
 * Adapts a per-item content-type function to the index-based lambda a lazy grid expects.
 */
package com.caldaria.merchant.ui.components

class GridContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
