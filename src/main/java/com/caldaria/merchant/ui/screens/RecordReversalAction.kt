/*
 * Reverses one manual stock record as a no-argument callback. It clears the pending record first.
 * Online, it asks the repository for an atomic reversal inside the given coroutine scope; offline,
 * it deletes the local record at once. Each success increments the shared refresh counter, and a
 * toast reports the outcome.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecordReversalAction(
    private val online: Boolean,
    private val reversalScope: CoroutineScope,
    private val record: StockRecord,
    private val context: Context,
    private val recordToDelete: MutableState<StockRecord?>,
    private val refreshTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Cleared before either branch, so the record stops being pending even when the reversal
        // later fails.
        recordToDelete.value = null
        // Online: reverse atomically on the server; offline: drop the local manual record
        if (online) {
            reversalScope.launch {
                // Suspends inside the coroutine, so the outcome and its toast arrive after invoke
                // has already returned.
                val result = StockRepository.reverseManualRecordAtomically(record)
                // Only a successful reversal bumps the refresh counter and then reloads the
                // warehouse stock; on failure the returned message is shown instead.
                if (result.success) refreshTrigger.value = refreshTrigger.value + 1
                Toast.makeText(
                    context,
                    if (result.success) appString(R.string.stock_record_reversed)
                    else result.message,
                    Toast.LENGTH_LONG
                ).show()
                if (result.success) refreshWarehouse()
            }
        } else {
            // Runs synchronously; false leaves the counter unchanged and shows a short error
            // toast.
            val deleted = StockRepository.deleteManualRecord(record.id)
            if (deleted) refreshTrigger.value = refreshTrigger.value + 1
            Toast.makeText(
                context,
                if (deleted) appString(R.string.stock_record_reversed)
                else appString(R.string.auto_l10n_8a28e976f0ef),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
