/*
 * Closes the delete dialog by setting its Compose state flag to false.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private fun hideDeleteDialogClick(showDeleteDialog: MutableState<Boolean>) {
    showDeleteDialog.value = false
}
