/*
 * Callback that raises the shared flag for showing the delete dialog.
 */
package com.caldaria.merchant.ui.screens

internal class ShowDeleteDialogAction(private val showDeleteDialog: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = true
    }
}
