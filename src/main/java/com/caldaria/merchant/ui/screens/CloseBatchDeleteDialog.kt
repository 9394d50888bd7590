/*
 * Dismiss callback that only hides the batch delete dialog and leaves the selection and
 * multi-select mode unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class CloseBatchDeleteDialog(
    private val showDeleteBatchDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteBatchDialog.value = false
    }
}
