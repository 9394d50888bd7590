/*
 * Turns a per-product content type function into an index lookup over the given list.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

internal class ProductItemContentTypeAt(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
