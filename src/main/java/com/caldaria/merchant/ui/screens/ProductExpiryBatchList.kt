/*
 * Turns a list of purchase batches into lazy list items: invoke asks the scope for one item per
 * batch, with the batch id as key and a null content type for each, and builds a
 * ProductExpiryBatchItem per index from the shared state, product lookup, colors, selection holder
 * and stock callback. The key and content-type wrappers map an index to a value by reading the
 * batch at that position.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.ui.state.ExpiryInventoryState
import com.caldaria.merchant.ui.theme.AppColors

// Fills the lazy column with one item per purchase batch.
internal class ProductExpiryBatchList(
    private val batches: List<PurchaseBatch>,
    private val state: ExpiryInventoryState,
    private val productForId: (String) -> Product?,
    private val colors: AppColors,
    private val selectedBatchId: MutableState<String?>,
    private val onOpenStock: (String) -> Unit
) : kotlin.jvm.functions.Function1<LazyListScope, Unit> {
    override fun invoke(
        scope: LazyListScope
    ) {
        // Copying the fields into locals lets the item lambda capture these references instead of
        // the enclosing instance.
        val list = batches
        val key = ProductExpiryBatchKey
        val expiryState = state
        val productLookup = productForId
        val itemColors = colors
        val selectedBatch = selectedBatchId
        val openStock = onOpenStock
        scope.items(
            list.size,
            if (key != null) ProductExpiryBatchKeyItems(key, list) else null,
            ProductExpiryBatchContentTypeItems(ProductExpiryBatchContentType, list),
        ) { index ->
            ProductExpiryBatchItem(list, expiryState, productLookup, itemColors, selectedBatch, openStock)(this, index)
        }
    }
}

private object ProductExpiryBatchKey : (PurchaseBatch) -> Any {
    /**
     * Keys must be unique across the batches, since Compose rejects duplicate keys in one lazy
     * list.
     */
    override fun invoke(batch: PurchaseBatch): Any = batch.id
}

private object ProductExpiryBatchContentType : (PurchaseBatch) -> Any? {
    /**
     * Every batch gets the same null content type, so all items share one reuse pool.
     */
    override fun invoke(batch: PurchaseBatch): Any? = null
}

private class ProductExpiryBatchKeyItems(
    private val key: (PurchaseBatch) -> Any,
    private val items: List<PurchaseBatch>
) : (Int) -> Any {
    /**
     * The index must lie in 0 until items.size, which holds because the scope is given list.size
     * as the count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

private class ProductExpiryBatchContentTypeItems(
    private val contentType: (PurchaseBatch) -> Any?,
    private val items: List<PurchaseBatch>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
