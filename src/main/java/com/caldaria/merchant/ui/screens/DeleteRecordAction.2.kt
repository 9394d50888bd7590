/*
 * Confirms deletion of the pending stock record. It closes the dialog and clears the pending
 * record, then reverses the record in a coroutine when online. When offline, it deletes the record
 * locally and shows a toast with the outcome.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeleteRecordAction(
    private val online: Boolean,
    private val refreshScope: CoroutineScope,
    private val context: Context,
    private val recordToDelete: MutableState<StockRecord?>,
    private val showDeleteRecordDialog: MutableState<Boolean>,
    private val refreshTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The record is captured before the state is cleared below. If no record is pending, the
        // !! operator throws a NullPointerException.
        val record = recordToDelete.value!!
        showDeleteRecordDialog.value = false
        recordToDelete.value = null
        if (online) {
            refreshScope.launch { record.reverseStockRecord(context, refreshTrigger) }
        } else {
            // The offline path deletes synchronously and bumps the refresh counter only on
            // success. Its short toast reports success or failure either way.
            val success = StockRepository.deleteManualRecord(record.id)
            if (success) refreshTrigger.value++
            Toast.makeText(
                context,
                if (success) appString(com.caldaria.merchant.R.string.stock_record_reversed) else appString(com.caldaria.merchant.R.string.auto_l10n_8a28e976f0ef),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
