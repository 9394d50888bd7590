/*
 * Adapts a per-product content-type function to the index-based form lazy lists expect by reading
 * items[i].
 */
package com.caldaria.merchant.ui.components

internal class ItemContentTypeLambda(
    private val contentType: (com.caldaria.merchant.data.model.Product) -> Any?,
    private val items: List<com.caldaria.merchant.data.model.Product>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
