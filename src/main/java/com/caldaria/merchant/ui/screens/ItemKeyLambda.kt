/*
 * Turns an index into the key function's result for that item.
 */
package com.caldaria.merchant.ui.screens

internal class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
