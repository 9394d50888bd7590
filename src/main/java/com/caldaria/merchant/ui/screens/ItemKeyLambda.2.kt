/*
 * Maps an index to the key computed for items[index]; out-of-range indices throw.
 */
package com.caldaria.merchant.ui.screens

private class ItemKeyLambda(
    private val  key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
