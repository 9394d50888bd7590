/*
 * Holds one product line of a transfer: the quantity, plus optional expected stock counts for the
 * from and to sides.
 */
package com.caldaria.merchant.data.model

data class WarehouseTransferItem(
    val productId: String,
    val quantity: Int,
    val expectedFromStock: Int? = null,
    val expectedToStock: Int? = null
)
