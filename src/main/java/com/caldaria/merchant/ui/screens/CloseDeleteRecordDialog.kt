/*
 * Dismiss callback that hides the record delete dialog and clears the pending record. After a
 * cancel, no record is left waiting for a later confirm.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.StockRecord

private class CloseDeleteRecordDialog(
    private val showDeleteRecordDialog: MutableState<Boolean>,
    private val recordToDelete: MutableState<StockRecord?>
) : () -> Unit {
    override fun invoke() {
        showDeleteRecordDialog.value = false
        recordToDelete.value = null
    }
}
