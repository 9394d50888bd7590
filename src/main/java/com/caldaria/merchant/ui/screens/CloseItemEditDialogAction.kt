/*
 * Closes the item edit dialog by setting its shared visibility flag to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class CloseItemEditDialogAction(
    private val showEditDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEditDialog.value = false
    }
}
