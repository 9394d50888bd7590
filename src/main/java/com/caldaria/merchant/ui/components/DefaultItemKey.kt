/*
 * A key selector that returns null for every item, whatever the input.
 */
package com.caldaria.merchant.ui.components

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
