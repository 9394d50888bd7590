/*
 * Wraps the batch's item list in a rounded, elevated surface card so it can sit as one entry of a
 * lazy list. The three state holders are passed straight through, so quantity edits made inside
 * the list write to the same state that the owning screen reads.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.model.DeliveryBatch

class DeliveryBatchItemsCard(
    private val batch: MutableState<DeliveryBatch?>,
    private val editingItemIndex: MutableState<Int?>,
    private val editingQuantity: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The card fills the row width and uses the same corner radius, surface colour and
        // elevation as the photo card.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // The list receives the shared state, so only this card's contents recompose when an
            // item or edit index changes.
            DeliveryBatchItemList(batch, editingItemIndex, editingQuantity)
        }
    }
}
