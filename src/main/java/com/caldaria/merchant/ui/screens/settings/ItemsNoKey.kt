/*
 * A key function that returns null for any value given.
 */
package com.caldaria.merchant.ui.screens.settings

object ItemsNoKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
