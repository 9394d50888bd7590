/*
 * Fills in a unit price and subtotal for a delivery batch line. It takes the line's own values
 * first, then the matching order item, then the first restock entry with that line id. The two
 * Order-level helpers apply this to every batch or to one batch and return copies.
 */
package com.caldaria.merchant.data.model

/**
 * Re-resolve unit price for a delivery batch line from the order's items and restock records.
 */
fun Order.resolveDeliveryBatchItemPrice(batchItem: OrderItem): OrderItem {
    // Matches by id first; the productId and trimmed-name fallbacks count only when exactly one
    // order item matches.
    val orderItemById = items.find { it.id == batchItem.id }
        ?: items.singleByOrNull { !batchItem.productId.isBlank() && it.productId == batchItem.productId }
        ?: items.singleByOrNull { it.productName.trim() == batchItem.productName.trim() }
    val restockFallback = restockRecords
        .asSequence()
        .flatMap { it.items.asSequence() }
        .find { it.orderItemId == batchItem.id }

    val resolvedPrice = when {
        batchItem.price > 0.0 -> batchItem.price
        // Derives the price from the subtotal, e.g. subtotal 30.0 over quantity 4 gives 7.5.
        batchItem.subTotal > 0 && batchItem.quantity > 0 -> batchItem.subTotal / batchItem.quantity
        orderItemById != null && orderItemById.price > 0.0 -> orderItemById.price
        restockFallback != null && restockFallback.price > 0.0 -> restockFallback.price
        else -> 0.0
    }
    return batchItem.copy(
        price = resolvedPrice,
        subTotal = when {
            // An existing positive subtotal is kept even if it differs from quantity times the
            // resolved price.
            batchItem.subTotal > 0 -> batchItem.subTotal
            resolvedPrice > 0 -> batchItem.quantity * resolvedPrice
            else -> 0.0
        }
    )
}

fun Order.withResolvedDeliveryBatchPrices(): Order =
    copy(
        deliveryBatches = deliveryBatches.map { batch ->
            batch.copy(
                items = batch.items.map { item -> resolveDeliveryBatchItemPrice(item) }
            )
        }
    )

fun Order.resolveDeliveryBatchItemPriceFor(batch: DeliveryBatch): DeliveryBatch =
    batch.copy(items = batch.items.map { item -> resolveDeliveryBatchItemPrice(item) })

private fun List<OrderItem>.singleByOrNull(predicate: (OrderItem) -> Boolean): OrderItem? =
    filter(predicate).singleOrNull()
