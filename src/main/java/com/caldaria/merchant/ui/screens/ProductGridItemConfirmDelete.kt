/*
 * Runs the delete callback first and then clears the dialog flag. If onDelete throws, the flag is
 * never cleared.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ProductGridItemConfirmDelete(
    private val onDelete: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onDelete()
        showDeleteDialog.value = false
    }
}
