/*
 * Reverses a manual stock record through the repository and bumps the refresh counter only on
 * success. It then shows a long toast with either the reversed message or the repository's own
 * failure message.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.utils.appString

private suspend fun StockRecord.reverseStockRecord(
    context: Context,
    refreshTrigger: MutableState<Int>
) {
    val result = StockRepository.reverseManualRecordAtomically(this)
    if (result.success) refreshTrigger.value++
    Toast.makeText(
        context,
        if (result.success) appString(com.caldaria.merchant.R.string.stock_record_reversed) else result.message,
        Toast.LENGTH_LONG
    ).show()
}
