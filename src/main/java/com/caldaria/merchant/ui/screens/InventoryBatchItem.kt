/*
 * Draws one purchase batch row of a lazy list as a rounded card, looked up by index and tinted
 * with the error color when its id is in the shared selected-id set. The screen owns the three
 * MutableState holders. Click handlers and the card content receive them, so selection changes
 * made there show up here on the next recomposition. Product details come from productMap, which
 * the content takes as given.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.ui.theme.AppColors

class InventoryBatchItem(
    private val items: List<PurchaseBatch>,
    private val colors: AppColors,
    private val selectedBatchIds: MutableState<Set<String>>,
    private val isBatchMultiSelect: MutableState<Boolean>,
    private val selectedPurchaseBatch: MutableState<PurchaseBatch?>,
    private val productMap: Map<String, Product>
) {
    /**
     * OptIn is required because combinedClickable is an experimental foundation API.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws; the lazy list's item count has to match
        // items.size.
        val batch = items[index]
        // Reading .value during composition makes this row recompose whenever the selected set is
        // replaced. Membership is by id, so batches sharing an id highlight together.
        val isSel = batch.id in selectedBatchIds.value
        // Selected rows use the error color at 8% alpha for the fill and 35% for the border; other
        // rows use the card colors.
        Surface(
            modifier = Modifier.fillMaxWidth().combinedClickable(
                onLongClick = BatchClickAction(batch, isBatchMultiSelect, selectedBatchIds),
                onClick = BatchLongClickAction(isSel, batch, isBatchMultiSelect, selectedBatchIds, selectedPurchaseBatch)
            ),
            shape = RoundedCornerShape(12.dp),
            color = if (isSel) colors.error.copy(0.08f) else colors.cardBackground,
            border = BorderStroke(1.dp, if (isSel) colors.error.copy(0.35f) else colors.cardBorder)
        ) {
            // isSel is fixed for this composition and reflects the selection as it stood when the
            // row was drawn.
            BatchDetailContent(isSel, colors, productMap, batch, isBatchMultiSelect, selectedBatchIds)
        }
    }
}
