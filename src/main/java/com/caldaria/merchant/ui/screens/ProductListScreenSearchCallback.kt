/*
 * A search callback that ignores the query text and does nothing.
 */
package com.caldaria.merchant.ui.screens

internal object ProductListScreenSearchCallback : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
