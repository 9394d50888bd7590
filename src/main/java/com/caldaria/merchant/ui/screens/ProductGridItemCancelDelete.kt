/*
 * Closes the delete dialog by setting the shared flag to false, without calling any delete action.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ProductGridItemCancelDelete(
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
    }
}
