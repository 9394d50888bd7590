/*
 * Adds the given product's stock records to a lazy list, newest first and capped at twelve. Each
 * record is shown as a StockRecordCard whose primary action opens the product through onOpenFlow
 * and whose secondary action does nothing.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockRecord

private class StockRecordsItemsBuilder(
    private val records: List<StockRecord>,
    private val product: Product,
    private val onOpenFlow: (Product) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) = with(scope) {
        // Newest 12 records of this product
        val recordList = records.filter { it.productId == product.id }
            .sortedByDescending { it.timestamp }
            .take(12)
        // If no records match, count is 0 and no items are added. Keys are record ids, so ids must
        // be unique within the list, because a lazy list rejects duplicate keys.
        items(
            count = recordList.size,
            key = { index -> recordList[index].id }
        ) { index ->
            val record = recordList[index]
            StockRecordCard(
                record = record,
                product = product,
                primaryAction = OpenProductAction(onOpenFlow, product),
                secondaryAction = {}
            )
        }
    }
}
