/*
 * Works out, per order line, how much quantity still has to be placed in delivery batches.
 * Effective quantity is the ordered amount plus restocks minus returns. Allocated quantity sums
 * the items of batches that are not cancelled and not excluded; the excluded set defaults to the
 * repository's deleted-batch snapshot. Batch items are tied to lines through resolveLineId, and
 * every query here calls lines(), so each call recomputes from the whole order.
 */
package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.repository.DeliveryRepository
import kotlin.math.round

/**
 * Remaining-to-schedule quantities for partial delivery batches.
 */
object OrderDeliveryProgress {

    data class Line(
        val itemId: String,
        val productId: String,
        val productName: String,
        val unit: String,
        /** Quantity effectively ordered after restock / returns. */
        val effectiveQuantity: Int,
        /** Quantity already scheduled in existing (non-cancelled, non-excluded) delivery batches. */
        val allocatedQuantity: Int
    ) {
        /**
         * Clamped at zero, so an over-allocated line shows 0 remaining rather than a negative
         * number.
         */
        val remainingQuantity: Int
            get() = (effectiveQuantity - allocatedQuantity).coerceAtLeast(0)
    }

    fun lines(
        order: Order,
        excludedBatchIds: Set<String> = deletedBatchIds()
    ): List<Line> {
        val restockedByItemId = linkedMapOf<String, Double>()
        // Restocks can add lines that are not in order.items; the first restock entry for each
        // line id supplies that line's name and unit.
        val restockedMeta = linkedMapOf<String, Triple<String, String, String>>()
        order.restockRecords.forEach { record ->
            record.items.forEach { item ->
                restockedByItemId[item.orderItemId] = (restockedByItemId[item.orderItemId] ?: 0.0) + item.quantity
                restockedMeta.putIfAbsent(
                    item.orderItemId,
                    Triple(item.orderItemId, item.productName, item.unit)
                )
            }
        }

        val returnedByItemId = linkedMapOf<String, Double>()
        order.returnRecords.forEach { record ->
            record.items.forEach { item ->
                returnedByItemId[item.orderItemId] = (returnedByItemId[item.orderItemId] ?: 0.0) + item.quantity
            }
        }

        val currentLineIds = order.items.map { it.id }.toSet()
        // Restock-only line ids are included so that batch items can attach to them by exact id.
        val lineIds = currentLineIds + restockedByItemId.keys
        val allocatedByLineId = linkedMapOf<String, Int>()
        order.deliveryBatches
            .filter { it.deliveryStatus != DeliveryStatus.CANCELLED && it.id !in excludedBatchIds }
            .forEach { batch ->
                batch.items.forEach { item ->
                    val allocLineId = resolveLineId(item, order, lineIds)
                    // Each batch quantity is rounded by toQty before summing, so 1.4 plus 1.4
                    // counts as 2, not 3.
                    allocatedByLineId[allocLineId] = (allocatedByLineId[allocLineId] ?: 0) + item.quantity.toQty()
                }
            }

        val result = mutableListOf<Line>()
        order.items.forEach { item ->
            val effective = (item.quantity + (restockedByItemId[item.id] ?: 0.0)) -
                (returnedByItemId[item.id] ?: 0.0)
            result.add(
                Line(
                    itemId = item.id,
                    productId = item.productId,
                    productName = item.productName,
                    unit = item.unit,
                    effectiveQuantity = effective.toQty(),
                    allocatedQuantity = allocatedByLineId[item.id] ?: 0
                )
            )
        }
        // For restock-only lines, productId is the text after the last underscore of the line id,
        // or empty when the id has none.
        restockedByItemId.forEach { (lineId, qty) ->
            if (lineId in currentLineIds) return@forEach
            val meta = restockedMeta[lineId] ?: return@forEach
            val effective = qty - (returnedByItemId[lineId] ?: 0.0)
            result.add(
                Line(
                    itemId = lineId,
                    productId = lineId.substringAfterLast('_', ""),
                    productName = meta.second,
                    unit = meta.third,
                    effectiveQuantity = effective.toQty(),
                    allocatedQuantity = allocatedByLineId[lineId] ?: 0
                )
            )
        }
        return result
    }

    fun remainingByItemId(
        order: Order,
        excludedBatchIds: Set<String> = deletedBatchIds()
    ): Map<String, Int> =
        lines(order, excludedBatchIds).associate { it.itemId to it.remainingQuantity }

    fun hasRemaining(
        order: Order,
        excludedBatchIds: Set<String> = deletedBatchIds()
    ): Boolean =
        lines(order, excludedBatchIds).any { it.remainingQuantity > 0 }

    /** True when there are lines and every line is fully scheduled. */
    fun isFullyAllocated(
        order: Order,
        excludedBatchIds: Set<String> = deletedBatchIds()
    ): Boolean {
        val lines = lines(order, excludedBatchIds)
        if (lines.isEmpty()) return false
        return lines.all { it.remainingQuantity <= 0 }
    }

    /**
     * Sequentially check that [batchItems] can be allocated against remaining line
     * quantities (merges duplicate product lines within the same batch).
     */
    fun exceedsRemaining(
        order: Order,
        batchItems: List<OrderItem>,
        excludedBatchIds: Set<String> = deletedBatchIds()
    ): Boolean {
        // Items draw down a shared budget, so items resolving to the same line are checked against
        // the combined remainder; e.g. with 5 remaining, requests of 3 and 3 fail on the second.
        val budget = remainingByItemId(order, excludedBatchIds).toMutableMap()
        val lineIds = budget.keys
        batchItems.forEach { item ->
            val lineId = resolveLineId(item, order, lineIds)
            // An item that resolves to no known line gets a budget of 0, so any positive request
            // exceeds it.
            val available = budget[lineId] ?: 0
            val requested = item.quantity.toQty()
            if (requested > available) return true
            budget[lineId] = available - requested
        }
        return false
    }

    /**
     * Tries the exact id, then a unique productId match, then a unique trimmed-name match among
     * current order items. Otherwise it returns the item's own id.
     */
    internal fun resolveLineId(batchItem: OrderItem, order: Order, knownIds: Set<String>): String {
        if (batchItem.id in knownIds) return batchItem.id
        order.items.filter { it.productId.isNotBlank() && it.productId == batchItem.productId }
            .singleOrNull()
            ?.let { return it.id }
        order.items.filter {
            batchItem.productName.isNotBlank() && it.productName.trim() == batchItem.productName.trim()
        }
            .singleOrNull()
            ?.let { return it.id }
        return batchItem.id
    }
}

internal fun deletedBatchIds(): Set<String> {
    // Any exception from the repository snapshot is swallowed and treated as no deleted batches.
    return runCatching { DeliveryRepository.deletedBatchIdSnapshot() }
        .getOrDefault(emptySet())
}

/**
 * kotlin.math.round rounds ties to even, so 2.5 becomes 2 and 3.5 becomes 4; negative values
 * become 0.
 */
internal fun Double.toQty(): Int = round(this).toInt().coerceAtLeast(0)
