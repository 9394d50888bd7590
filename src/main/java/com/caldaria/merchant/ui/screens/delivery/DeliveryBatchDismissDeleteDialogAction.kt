/*
 * Closes the delete-confirmation dialog by setting its shared flag to false, without deleting
 * anything.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.runtime.MutableState

internal class DeliveryBatchDismissDeleteDialogAction(
    private val showDeleteConfirmDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirmDialogState.setShowDeleteConfirmDialog(false)
    }
}
