/*
 * Adapts a per-item content type function into a position-based one by indexing into items.
 */
package com.caldaria.merchant.ui.components

private class LazyItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
