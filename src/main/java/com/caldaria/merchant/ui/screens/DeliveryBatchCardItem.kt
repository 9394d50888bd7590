/*
 * Wraps a delivery batch in a full-width Material 3 card with rounded corners and elevation, and
 * hands the card body to DeliveryBatchCardContent. It implements the composable item-lambda type
 * itself, so an instance fits the content parameter of a LazyListScope item call.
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

/**
 * Holds the state holder rather than its value, so the batch is read during composition and a new
 * batch value recomposes the card.
 */
internal class DeliveryBatchCardItem(
    private val batch: MutableState<DeliveryBatch>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
            content = DeliveryBatchCardContent(batch)
        )
    }
}
