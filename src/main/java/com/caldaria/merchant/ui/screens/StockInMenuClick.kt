/*
 * Menu item handler that first collapses the menu through expanded, then invokes the stock-in
 * callback.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class StockInMenuClick(
    private val onStockInClick: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onStockInClick()
    }
}
