/*
 * Draws one stock record row of a lazy list and a detail dialog for that record, opened on demand.
 * Each row keeps its own detail flag, while the pending deletion target and the confirmation flag
 * are shared by all rows. Deleting from the detail dialog hands off to the shared confirmation
 * through DeleteRecordAction.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.StockRepository

internal class StockRecordItem(
    private val items: List<StockRecord>,
    private val productMap: Map<String, Product>,
    private val context: Context,
    private val recordToDelete: MutableState<StockRecord?>,
    private val showDeleteRecordDialog: MutableState<Boolean>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val record = items[index]
        // remember ties this flag to the row's place in composition, so it survives recomposition
        // but not removal.
        val showDetailDialog = remember { mutableStateOf(false) }
        // The product is null when the record's productId is not in the map.
        val product = productMap[record.productId]
        StockRecordCard(
            record = record,
            product = product,
            onClick = {
                showDetailDialog.value = true
            },
            onDelete = {
                recordToDelete.value = record
                showDeleteRecordDialog.value = true
            }
        )
        // The dialog is composed only while this row's flag is true.
        if (showDetailDialog.value) {
            val detailProduct = productMap[record.productId]
            StockRecordDetailDialog(
                record = record,
                product = detailProduct,
                onDismiss = {
                    showDetailDialog.value = false
                },
                null,
                onDelete = if (StockRepository.canEditManualRecord(record)) {
                    DeleteRecordAction(
                        record = record,
                        showDetailDialog = showDetailDialog,
                        recordToDelete = recordToDelete,
                        showDeleteRecordDialog = showDeleteRecordDialog
                    )
                } else {
                    // A null action leaves the dialog without a delete option for this record.
                    null
                }
            )
        }
    }
}
