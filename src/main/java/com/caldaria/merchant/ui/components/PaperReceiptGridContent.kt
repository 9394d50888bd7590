package com.caldaria.merchant.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldaria.merchant.data.model.PaperReceipt

private class PaperReceiptGridContent(
    private val receipts: MutableState<List<PaperReceipt>>,
    private val selectedReceipt: MutableState<PaperReceipt?>,
    private val selectedReceiptIndex: MutableState<Int?>,
    private val showImageViewer: MutableState<Boolean>,
    private val pendingDeleteReceipt: MutableState<PaperReceipt?>
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Read once so the item count and every list[index] below use the same snapshot.
        val list = receipts.value

        scope.items(
            count = list.size,
        ) { index ->
            val receipt = list[index]
            // Keyed on receipt so a different receipt landing at this index gets fresh handlers
            // instead of ones bound to the old receipt.
            val onSelect = remember(receipt) {
                PaperReceiptSelectAction(
                    receipt,
                    selectedReceipt,
                    receipts,
                    selectedReceiptIndex,
                    showImageViewer
                )
            }
            val onDelete = remember(receipt) {
                PaperReceiptDeleteAction(receipt, pendingDeleteReceipt)
            }
            ReceiptItem(
                receipt = receipt,
                onClick = onSelect,
                onDelete = onDelete
            )
        }
    }
}
