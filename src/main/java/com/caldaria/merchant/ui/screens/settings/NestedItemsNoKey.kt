/*
 * Gives no key: every value passed in maps to null.
 */
package com.caldaria.merchant.ui.screens.settings

object NestedItemsNoKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
