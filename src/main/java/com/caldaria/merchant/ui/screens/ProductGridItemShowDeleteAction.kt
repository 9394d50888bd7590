/*
 * Sets the shared delete-dialog flag to true, the reverse of what the cancel and confirm actions
 * do.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class ProductGridItemShowDeleteAction(
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = true
    }
}
