/*
 * Ignores its argument and returns null for whatever item it gets.
 */
package com.caldaria.merchant.ui.screens

internal object ProductNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
