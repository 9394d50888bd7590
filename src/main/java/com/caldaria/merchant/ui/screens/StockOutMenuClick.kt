/*
 * Menu item handler that first collapses the menu through expanded, then invokes the stock-out
 * callback.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class StockOutMenuClick(
    private val onStockOutClick: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onStockOutClick()
    }
}
