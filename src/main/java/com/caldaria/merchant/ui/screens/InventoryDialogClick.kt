/*
 * Click handler that sets the stock dialog's operation to inventory and then opens it, so the
 * dialog appears in that mode.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.StockOperationType

private class InventoryDialogClick(
    private val stockDialogOperation: MutableState<StockOperationType>,
    private val showStockDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        stockDialogOperation.value = StockOperationType.INVENTORY
        showStockDialog.value = true
    }
}
