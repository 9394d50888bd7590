/*
 * Holds one product's stock row in one warehouse; includeUnassignedWarehouseReservations raises
 * reservedStock on the default warehouse's rows and recomputes availableStock as stock minus
 * reservedStock.
 */
package com.caldaria.merchant.data.model

data class WarehouseStock(
    val warehouseId: String,
    val warehouseName: String,
    val productId: String,
    val productName: String,
    val stock: Int,
    val reservedStock: Int,
    val availableStock: Int,
    val updatedAt: Long
)
