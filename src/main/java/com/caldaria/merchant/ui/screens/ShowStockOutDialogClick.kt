/*
 * Click handler that shows the stock-out dialog by setting its state flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowStockOutDialogClick(private val showStockOutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showStockOutDialog.value = true
    }
}
