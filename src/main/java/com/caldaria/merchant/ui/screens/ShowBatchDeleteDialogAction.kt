package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Opens the batch delete dialog by setting its shared flag to true.
 */
private fun showBatchDeleteDialog(showBatchDeleteDialog: MutableState<Boolean>) {
    showBatchDeleteDialog.value = true
}
