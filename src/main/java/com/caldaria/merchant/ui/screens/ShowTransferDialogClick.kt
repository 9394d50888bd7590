/*
 * Click handler that shows the transfer dialog by setting its state flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowTransferDialogClick(private val showTransferDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTransferDialog.value = true
    }
}
