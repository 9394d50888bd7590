/*
 * Turns a per-product key function into an index lookup over the given list.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

internal class ProductItemKeyAt(
    private val key: (Product) -> Any,
    private val items: List<Product>
) : (Int) -> Any {
    /**
     * An index outside items throws; duplicate ids produce duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
