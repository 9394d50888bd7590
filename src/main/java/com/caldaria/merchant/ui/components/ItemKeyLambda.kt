/*
 * Turns a per-product key function into an index-based one by applying it to items[i].
 */
package com.caldaria.merchant.ui.components

private class ItemKeyLambda(
    private val key: (com.caldaria.merchant.data.model.Product) -> Any,
    private val items: List<com.caldaria.merchant.data.model.Product>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
