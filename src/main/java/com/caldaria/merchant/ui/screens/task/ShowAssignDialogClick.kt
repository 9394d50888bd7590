/*
 * Opens the assign dialog by setting its Compose state flag to true.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private fun showAssignDialogClick(showAssignDialog: MutableState<Boolean>) {
    showAssignDialog.value = true
}
