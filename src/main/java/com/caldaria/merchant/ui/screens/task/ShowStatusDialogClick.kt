/*
 * Opens the status dialog by setting its Compose state flag to true.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private fun showStatusDialogClick(showStatusDialog: MutableState<Boolean>) {
    showStatusDialog.value = true
}
