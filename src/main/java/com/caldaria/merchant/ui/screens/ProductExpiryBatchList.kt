package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.ui.state.ExpiryInventoryState
import com.caldaria.merchant.ui.theme.AppColors

// Fills the lazy column with one item per purchase batch.
private class ProductExpiryBatchList(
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
        // Each field is read once into a local, so every item lambda captures these same
        // references.
        val list = batches
        val key = ProductExpiryBatchKey
        val expiryState = state
        val productLookup = productForId
        val itemColors = colors
        val selectedBatch = selectedBatchId
        val openStock = onOpenStock
        // Item count equals the batch count. With a null key, Compose keys items by position, so
        // item state follows the index, not the batch, if the list is reordered.
        scope.items(
            list.size,
            if (key != null) ProductExpiryBatchKeyItems(key, list) else null,
            ProductExpiryBatchContentTypeItems(ProductExpiryBatchContentType, list),
            androidx.compose.runtime.internal.composableLambdaInstance(
                -632812321,
                true,
                ProductExpiryBatchItem(
                    list,
                    expiryState,
                    productLookup,
                    itemColors,
                    selectedBatch,
                    openStock
                )
            )
        )
    }
}
