/*
 * Builds the body of a lazy list with one DeliveryBatchCard per batch, in list order. Card clicks
 * open the batch's detail route when a NavController is present and fall back to the click
 * callback otherwise. Every card shares one counter state and asks for a refresh by incrementing
 * it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.DeliveryBatch

/** Filtrelenmiş teslimat partilerini listede kart olarak gösterir. */
private class DeliveryBatchesContent(
    private val filteredBatches: List<DeliveryBatch>,
    private val navController: NavController?,
    private val onBatchClick: (String) -> Unit,
    private val refreshTrigger: MutableState<Int>
) : LazyListScope.() -> Unit {
    override fun invoke(scope: LazyListScope) {
        val batches = filteredBatches
        val nav = navController
        val clickBatch = onBatchClick
        val trigger = refreshTrigger
        // No key is given, so each item's identity follows its index; if the list is reordered,
        // cards are rebound by position.
        scope.items(
            count = batches.size,
            key = null,
            contentType = { _: Int -> null }
        ) { index: Int ->
            val batch: DeliveryBatch = batches[index]
            DeliveryBatchCard(
                batch = batch,
                onClick = {
                    if (nav != null) {
                        // Navigation takes precedence, so onBatchClick is never called while a
                        // controller is present.
                        nav.navigate("delivery_detail/${batch.id}")
                    } else {
                        clickBatch(batch.id)
                    }
                },
                navController = nav,
                onRefresh = remember { { trigger.value = trigger.value + 1 } }
            )
        }
    }
}
