/*
 * Turns a per-product key selector into an index lookup, returning the key of item[i].
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Product

public class ListItemKey(
    private val key: (item: Product) -> Any,
    private val item: List<Product>,
) : (Int) -> Any {
    public override fun invoke(i: Int): Any {
        return key(item[i])
    }
}
