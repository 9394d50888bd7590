/*
 * Click handler that copies the saved remarks into the draft state and then raises the flag that
 * opens the edit dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.DeliveryBatch

internal class OpenEditRemarksAction(
    private val batch: MutableState<DeliveryBatch>,
    private val editingRemarks: MutableState<String>,
    private val showEditRemarksDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingRemarks.value = batch.value.remarks
        showEditRemarksDialog.value = true
    }
}
