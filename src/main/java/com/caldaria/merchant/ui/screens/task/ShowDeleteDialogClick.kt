/*
 * Opens the delete dialog by setting its Compose state flag to true.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private fun showDeleteDialogClick(showDeleteDialog: MutableState<Boolean>) {
    showDeleteDialog.value = true
}
