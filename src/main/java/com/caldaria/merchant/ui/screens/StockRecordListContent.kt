/*
 * Fills a lazy list with one history row per stock record, keyed by record id and showing its
 * formatted timestamp. Tapping a row stores it as selected. Its delete action marks it as pending
 * deletion, or shows a toast when the repository forbids editing it.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.utils.appString
import java.time.format.DateTimeFormatter

internal class StockRecordListContent(
    private val stockRecords: List<StockRecord>,
    private val dateFormatter: DateTimeFormatter,
    private val selectedRecord: MutableState<StockRecord?>,
    private val context: Context,
    private val recordToDelete: MutableState<StockRecord?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = stockRecords
        val function: (StockRecord) -> Any = { it.id }
        val formatter = dateFormatter
        val selectedState = selectedRecord
        val context = this.context
        val deleteState = recordToDelete
        // Returns null for every item, so all rows share a single content type.
        val function1: (Any?) -> Any? = { null }
        // Each index maps to its record's id; Compose requires item keys to be unique, so
        // duplicate ids in the list would fail.
        val key: ((Int) -> Any)? = if (function != null) {
            { index: Int -> function(list[index]) }
        } else {
            null
        }
        lazyColumn.items(
            list.size,
            key,
            { index: Int -> function1(list[index]) }
        ) { index: Int ->
            val record = list[index]
            val s = formatter.format(record.timestamp)
            ProductHistoryRow(
                record = record,
                dateText = s,
                onOpenPreview = { selectedState.value = record },
                onDelete = {
                    // Only records that may still be edited can be queued for deletion
                    if (StockRepository.canEditManualRecord(record)) {
                        // Only marks the record as pending; nothing is deleted here.
                        deleteState.value = record
                    } else {
                        Toast.makeText(context, appString(R.string.auto_l10n_f342bc30e6a8), Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }
}
