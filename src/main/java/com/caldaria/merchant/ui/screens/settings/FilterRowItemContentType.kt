/*
 * Adapts an item content-type function to index lookups through items[index].
 */
package com.caldaria.merchant.ui.screens.settings

class FilterRowItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
