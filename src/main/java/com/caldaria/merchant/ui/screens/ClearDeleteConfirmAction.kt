/*
 * Closes the delete-all confirmation dialog and empties its typed text, so reopening it starts
 * blank.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

class ClearDeleteConfirmAction(
    private val showDeleteAllDataDialog: MutableState<Boolean>,
    private val deleteConfirmText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showDeleteAllDataDialog.value = false
                    deleteConfirmText.value = ""
    }
}
