/*
 * Computes signed stock deltas from stock records and turns them into per-product plans for
 * undoing an order's inventory effects. Records are normalized to signed deltas, grouped by
 * product and negated to give rollback amounts. Each product's full record chain then rebuilds its
 * ledger quantity before rollback, which is compared with current stock to decide whether physical
 * stock must also change. Other helpers compute pending reservation quantities, a time-ordered
 * delivered tally, and a repeatable id for deletion rollback records.
 */
package com.caldaria.merchant.data.model

import java.util.UUID
import kotlin.math.abs
import kotlin.math.max

/**
 * INCREMENT and DECREMENT take their sign from the operation, so a stored quantity of -3 still
 * yields +3 or -3; ADJUSTMENT and INVENTORY keep the quantity's own sign.
 */
fun StockRecord.normalizedStockDelta(): Int = when (operationType) {
    StockOperationType.INCREMENT -> abs(quantity)
    StockOperationType.DECREMENT -> -abs(quantity)
    StockOperationType.ADJUSTMENT,
    StockOperationType.INVENTORY -> quantity
}

/**
 * Example: DECREMENT 5 and INCREMENT 2 for one product net to -3, giving a rollback of +3;
 * products that net to zero or to growth are dropped.
 */
fun buildBatchOutboundRollbackDeltas(records: List<StockRecord>): Map<String, Int> =
    records.groupBy { it.productId }
        .mapValues { (_, record) ->
            -record.sumOf { it.normalizedStockDelta() }
        }
        .filterValues { it > 0 }

fun buildPendingReservationDeltas(
    totalByProduct: Map<String, Int>,
    deliveredByBatch: Map<String, Int>,
    deliveredByLedger: Map<String, Int>
): Map<String, Int> =
    totalByProduct.mapValues { (productId, totalQty) ->
        val deliveredQty = max(deliveredByBatch[productId] ?: 0, deliveredByLedger[productId] ?: 0)
        (totalQty - deliveredQty).coerceAtLeast(0)
    }.filterValues { it > 0 }

fun buildChronologicalDeliveredStockImpact(
    deliveries: List<TimedProductInventoryQuantity>,
    returns: List<TimedProductInventoryQuantity>
): Map<String, Int> {
    data class InventoryEvent(
        val quantity: TimedProductInventoryQuantity,
        val isDelivery: Boolean
    )

    val deliveredByProduct = mutableMapOf<String, Int>()
    val events = deliveries.map { InventoryEvent(it, isDelivery = true) } +
        returns.map { InventoryEvent(it, isDelivery = false) }

    // At equal timestamps deliveries are applied before returns
    events
        .sortedWith(compareBy<InventoryEvent> { it.quantity.occurredAt }
            .thenByDescending { it.isDelivery })
        .forEach { event ->
            val quantity = event.quantity
            // Blank product ids and non-positive quantities are skipped.
            if (quantity.productId.isBlank() || quantity.quantity <= 0) return@forEach
            val currentQuantity = deliveredByProduct[quantity.productId] ?: 0
            // Returns clamp at zero, so delivering 2 then returning 5 leaves 0, and a later
            // delivery counts up from 0 again.
            deliveredByProduct[quantity.productId] = if (event.isDelivery) {
                currentQuantity + quantity.quantity
            } else {
                (currentQuantity - quantity.quantity).coerceAtLeast(0)
            }
        }

    return deliveredByProduct.filterValues { it > 0 }
}

fun buildOrderInventoryRollbackPlans(
    linkedRecords: List<StockRecord>,
    allRecords: List<StockRecord>,
    fallbackRollbackDeltas: Map<String, Int>,
    currentStockByProductId: Map<String, Int>
): List<ProductInventoryRollbackPlan> {
    val rollbackDeltaByProduct = linkedRecords
        .groupBy { it.productId }
        .mapValues { (_, records) -> -records.sumOf { it.normalizedStockDelta() } }
        .toMutableMap()

    // Fallback deltas only fill products that have no linked records, and zero fallbacks are
    // ignored.
    fallbackRollbackDeltas.forEach { (productId, quantity) ->
        if (productId !in rollbackDeltaByProduct && quantity != 0) {
            rollbackDeltaByProduct[productId] = quantity
        }
    }

    return rollbackDeltaByProduct.mapNotNull { (productId, rollbackDelta) ->
        if (rollbackDelta == 0) return@mapNotNull null

        val chain = allRecords
            .filter { it.productId == productId }
            .distinctBy { it.id }
            .sortedBy { it.timestamp }
        // Without a known current stock the product gets no plan.
        val currentStock = currentStockByProductId[productId]
            ?: return@mapNotNull null
        val firstBeforeQuantity = chain.firstOrNull()?.beforeQuantity
        val fullChainNetDelta = chain.sumOf { it.normalizedStockDelta() }
        // Example: a chain whose first beforeQuantity is 20 with a net of -5 gives 15; a rollback
        // of +5 gives 20, and if current stock is already 20, physicalStockDelta is 0.
        val beforeRollbackQuantity = when {
            firstBeforeQuantity != null -> firstBeforeQuantity + fullChainNetDelta
            else -> currentStock
        }
        val afterRollbackQuantity = beforeRollbackQuantity + rollbackDelta

        ProductInventoryRollbackPlan(
            productId = productId,
            ledgerRollbackDelta = rollbackDelta,
            physicalStockDelta = if (currentStock == afterRollbackQuantity) 0 else rollbackDelta,
            ledgerBeforeQuantity = beforeRollbackQuantity,
            ledgerAfterQuantity = afterRollbackQuantity
        )
    }.sortedBy { it.productId }
}

fun orderDeletionRollbackRecordId(orderId: String, productId: String): String {
    // nameUUIDFromBytes gives a name-based UUID, so the same order and product always produce the
    // same id.
    val hash = UUID.nameUUIDFromBytes("$orderId:$productId".toByteArray(Charsets.UTF_8)).toString()
    return "order-delete-$hash"
}
