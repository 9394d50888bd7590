/*
 * Fills a lazy grid with one ReceiptItem per receipt in the shared list and wires each item's view
 * and delete taps. A view tap records the receipt and its position, then raises the viewer flag. A
 * delete tap only stores the receipt as pending, so a confirmation can follow. All state belongs
 * to the caller, so writes here drive recomposition elsewhere.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldaria.merchant.data.model.PaperReceipt

internal class PaperReceiptGridContent(
    private val receipts: MutableState<List<PaperReceipt>>,
    private val selectedReceipt: MutableState<PaperReceipt?>,
    private val selectedReceiptIndex: MutableState<Int?>,
    private val showImageViewer: MutableState<Boolean>,
    private val pendingDeleteReceipt: MutableState<PaperReceipt?>
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Items index into this snapshot, which is taken when the grid content is built.
        val list = receipts.value

        // With no key given, each item's identity follows its position in the list.
        scope.items(
            count = list.size,
        ) { index ->
            val receipt = list[index]
            // Keyed on the receipt, the callback is rebuilt only when a different receipt lands in
            // this slot. The index is looked up at tap time: a receipt now third yields 2, and an
            // absent one yields 0 through coerceAtLeast.
            val onSelect = remember(receipt) {
                PaperReceiptSelectAction(
                    receipt,
                    selectedReceipt,
                    receipts,
                    selectedReceiptIndex,
                    showImageViewer
                )
            }
            // The delete callback uses the same keying and only marks the receipt. Removing it is
            // left to whatever code confirms the deletion.
            val onDelete = remember(receipt) {
                PaperReceiptDeleteAction(receipt, pendingDeleteReceipt)
            }
            ReceiptItem(
                receipt = receipt,
                onViewClick = onSelect,
                onDeleteClick = onDelete
            )
        }
    }
}

/** Opens the full-screen viewer at the tapped receipt. */
private fun PaperReceiptSelectAction(
    receipt: PaperReceipt,
    selectedReceipt: MutableState<PaperReceipt?>,
    receipts: MutableState<List<PaperReceipt>>,
    selectedReceiptIndex: MutableState<Int?>,
    showImageViewer: MutableState<Boolean>
): () -> Unit = {
    selectedReceipt.value = receipt
    selectedReceiptIndex.value = receipts.value.indexOf(receipt).coerceAtLeast(0)
    showImageViewer.value = true
}

/** Asks to confirm the deletion of the tapped receipt. */
private fun PaperReceiptDeleteAction(
    receipt: PaperReceipt,
    pendingDeleteReceipt: MutableState<PaperReceipt?>
): () -> Unit = {
    pendingDeleteReceipt.value = receipt
}
