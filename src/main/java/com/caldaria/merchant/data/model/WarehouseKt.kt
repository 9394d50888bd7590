@file:JvmName("WarehouseKt")

package com.caldaria.merchant.data.model

/**
 * Adds pending reservations that no warehouse row accounts for yet to the default
 * warehouse (or the first one when none is marked default).
 */
fun includeUnassignedWarehouseReservations(
    warehouses: List<Warehouse>,
    stocks: List<WarehouseStock>,
    pendingByProduct: Map<String, Int>
): List<WarehouseStock> {
    // With no warehouses, stocks come back unchanged.
    val defaultWarehouseId = warehouses.firstOrNull { it.isDefault }?.id ?: warehouses.firstOrNull()?.id ?: return stocks
    val reservedByProduct = stocks
        .groupBy { it.productId }
        .mapValues { (_, rows) -> rows.sumOf { it.reservedStock.coerceAtLeast(0) } }
    return stocks.map { item ->
        if (item.warehouseId != defaultWarehouseId) return@map item
        // Only the shortfall is added, floored at zero: pending 5 against 3 reserved across all
        // warehouses adds 2.
        val extraReserved = ((pendingByProduct[item.productId] ?: 0) -
            (reservedByProduct[item.productId] ?: 0)).coerceAtLeast(0)
        if (extraReserved == 0) {
            item
        } else {
            // Available is recomputed here and not clamped, so it can go negative.
            item.copy(
                reservedStock = item.reservedStock + extraReserved,
                availableStock = item.stock - item.reservedStock - extraReserved
            )
        }
    }
}
