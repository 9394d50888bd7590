/*
 * Renders one clickable card in an expiry list. It takes the batch at the given index, computes
 * its day offset from state.today and looks up its product, then hands these to
 * ExpiryBatchCardContent. Tapping the card writes the batch id into selectedBatchId.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.ui.state.ExpiryInventoryState
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.BatchExpiry

@Composable
internal fun LazyItemScope.BatchExpiryItem(
    items: List<PurchaseBatch>,
    state: ExpiryInventoryState,
    productForId: (String?) -> Product?,
    colors: AppColors,
    selectedBatchId: MutableState<String?>,
    onOpenStock: (String) -> Unit,
    index: Int
) {
    val batch = items[index]
    // The non-null assertion requires daysUntil to return a value for this batch's expiryDate and
    // state.today. The card content treats a negative result as past expiry.
    val days = BatchExpiry.daysUntil(batch.expiryDate, state.today)!!
    // The product may be null. The content then shows batch.productName and disables the stock
    // button.
    val product = productForId(batch.productId)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // This writes to caller-owned MutableState, so whatever reads selectedBatchId
                // recomposes with the tapped batch.
                selectedBatchId.value = batch.id
            },
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        ExpiryBatchCardContent(product, batch, colors, days, onOpenStock)
    }
}
