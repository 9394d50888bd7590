/*
 * Keys each index by passing it and its item to the key function.
 */
package com.caldaria.merchant.ui.screens

class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any?{
    override fun invoke(index: Int): Any? = key(index, items[index])
}
