/*
 * Builds an opening pending delivery batch holding an order's stock items, or null when disabled,
 * deleted, not affecting inventory, or without stock items. The id derives from the order id, so
 * an already stored batch is returned instead.
 */
package com.caldaria.merchant.data.model

import java.time.Instant
import java.util.UUID

fun Order.openingStockOutBatch(
    enabled: Boolean,
    warehouse: Warehouse? = null,
): DeliveryBatch? {
    if (!enabled || isDeleted || !affectsInventory) return null
    // Drops zero or negative quantities and temporary non-stock lines.
    val stockItems = items.filter { it.quantity > 0.0 && !it.isTemporaryNonStock && !it.productId.startsWith("receipt-temp:") }
    if (stockItems.isEmpty()) return null
    // Name-based UUID so the same order always maps to the same batch id
    val batchId = UUID.nameUUIDFromBytes("opening-stock-out:$id".toByteArray(Charsets.UTF_8)).toString()
    val existing = deliveryBatches.firstOrNull { it.id == batchId }
    if (existing != null) return existing
    // Another batch already exists, so no opening batch is created alongside it.
    if (deliveryBatches.isNotEmpty()) return null
    return DeliveryBatch(
        id = batchId,
        batchNumber = 1,
        orderId = id,
        items = stockItems,
        deliveryStatus = DeliveryStatus.PENDING,
        null,
        null,
        null,
        warehouseId = warehouse?.id,
        warehouseName = warehouse?.name,
        creationTime = Instant.ofEpochMilli(createdAt),
        destinationAddress = address,
        customerName = customerName,
        customerPhone = customerPhone,
    )
}
