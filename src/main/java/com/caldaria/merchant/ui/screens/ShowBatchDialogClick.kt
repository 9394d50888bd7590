/*
 * Click handler that opens the batch dialog by setting its visibility flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ShowBatchDialogClick(private val showBatchDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBatchDialog.value = true
    }
}
