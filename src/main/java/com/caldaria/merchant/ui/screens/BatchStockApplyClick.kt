/*
 * Checks a batch stock request held in UI state, then adjusts each selected product inside a
 * coroutine and reports the result. invoke stops at the first failed check (quantity, selection,
 * then stock for decrements) and puts the matching message in error. If every check passes, it
 * sets the busy flag and applies the change to one product at a time. Afterwards it either closes
 * the dialog and refreshes this screen's product, or shows the failure as a toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.getEffectiveOrderStock
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.SimpleStockManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BatchStockApplyClick(
    private val invalidQtyMsg: String,
    private val allProducts: List<Product>,
    private val noSelectedMsg: String,
    private val insufficientMsg: String,
    private val coroutineScope: CoroutineScope,
    private val quantity: MutableState<String>,
    private val error: MutableState<String>,
    private val batchSelected: MutableState<Set<String>>,
    private val opType: MutableState<StockOperationType>,
    private val stockOperationInProgress: MutableState<Boolean>,
    private val product: Product,
    private val onStockUpdate: (stock: Int, orderStock: Int) -> Unit,
    private val context: Context,
    private val reason: MutableState<String>,
    private val showBatchOpDialog: MutableState<Boolean>,
    private val currentStock: MutableState<Int>,
    private val currentOrderStock: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Text that does not parse becomes 0, so "abc" and "" fail the next check, and so does a
        // parsed "-2"; each sets invalidQtyMsg.
        val qty = quantity.value.toIntOrNull() ?: 0
        if (qty <= 0) { error.value = invalidQtyMsg; return }
        val ids = batchSelected.value
        // Selected ids with no match in allProducts are dropped, and the stock values used below
        // come from this list rather than from a fresh read.
        val selected = allProducts.filter { it.id in ids }
        if (selected.isEmpty()) { error.value = noSelectedMsg; return }
        // One short product blocks the whole batch: with qty 5 and stocks 3 and 10, 3 < 5 sets
        // insufficientMsg and nothing is adjusted.
        if (opType.value == StockOperationType.DECREMENT && selected.any { it.stock < qty }) {
            error.value = insufficientMsg; return
        }
        stockOperationInProgress.value = true
        coroutineScope.launch {
            // 逐个商品调用 adjustManualStockAtomically，遇到首个失败后不再处理后续商品。
            var err: String? = null
            for (p in selected) {
                if (err != null) break
                // Each call passes the stock value from allProducts as expectedStock, along with
                // the operation type and reason read from state at that moment.
                val r = SimpleStockManager.adjustManualStockAtomically(
                    productId = p.id,
                    operationType = opType.value,
                    quantity = qty,
                    expectedStock = p.stock,
                    reason = reason.value
                )
                if (!r.success) err = r.message
            }
            // The flag is cleared before either branch, so the busy state ends on both success and
            // failure.
            stockOperationInProgress.value = false
            if (err == null) {
                showBatchOpDialog.value = false
                // Only the screen's own product is read again; if it is not found, the dialog
                // still closes but neither the stock state nor onStockUpdate changes.
                ProductRepository.getProductById(product.id)?.let { updated ->
                    currentStock.value = updated.stock
                    currentOrderStock.value = updated.getEffectiveOrderStock()
                    onStockUpdate(currentStock.value, currentOrderStock.value)
                }
            } else {
                Toast.makeText(context, err, Toast.LENGTH_LONG).show()
            }
        }
    }
}
