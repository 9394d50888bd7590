/*
 * Click handler that shows the stock-in dialog by setting its state flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowStockInDialogClick(private val showStockInDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showStockInDialog.value = true
    }
}
