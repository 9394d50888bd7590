/*
 * Shows the delete dialog only when at least one batch id is selected. An empty set changes
 * nothing.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenDeleteBatchDialogIfAny(private val selectedBatchIds: MutableState<Set<String>>, private val showDeleteBatchDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        if (this.selectedBatchIds.value.isNotEmpty()) this.showDeleteBatchDialog.value = true
    }
}
