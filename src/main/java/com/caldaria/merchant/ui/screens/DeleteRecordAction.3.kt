/*
 * Turns the open detail dialog of a record into its delete confirmation by writing three shared
 * Compose state holders in order.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.StockRecord

internal class DeleteRecordAction(
    private val record: StockRecord,
    private val showDetailDialog: MutableState<Boolean>,
    private val recordToDelete: MutableState<StockRecord?>,
    private val showDeleteRecordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDetailDialog.value = false
        // The record is set as the pending deletion target before the confirmation dialog is
        // shown.
        recordToDelete.value = record
        showDeleteRecordDialog.value = true
    }
}
