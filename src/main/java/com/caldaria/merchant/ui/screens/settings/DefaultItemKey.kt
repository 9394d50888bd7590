/*
 * A key function that returns null for every input value.
 */
package com.caldaria.merchant.ui.screens.settings

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
