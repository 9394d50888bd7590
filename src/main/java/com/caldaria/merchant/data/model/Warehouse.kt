/*
 * Holds one warehouse of a shop; includeUnassignedWarehouseReservations adds unassigned pending
 * reservations to the isDefault warehouse, or to the first listed when none is default.
 */
package com.caldaria.merchant.data.model

data class Warehouse(
    val id: String,
    val shopId: String,
    val name: String,
    val address: String? = null,
    val remark: String? = null,
    val isDefault: Boolean = false,
    val sortOrder: Int = 0,
    val enabled: Boolean = true,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
