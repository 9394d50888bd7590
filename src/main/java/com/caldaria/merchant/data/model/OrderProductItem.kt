/*
 * Holds one product line of an order; every field has a default, so it builds without arguments.
 */
package com.caldaria.merchant.data.model

data class OrderProductItem(
    val id: String = "",
    val productId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val unit: String = "",
    val price: Double = 0.0,
    val subTotal: Double = 0.0,
    val specification: String = "",
    val weight: Double = 0.0,
    val imageUrl: String = ""
) {
    /**
     * Computed on each read, not stored: weight 0.5 with quantity 4 gives 2.0.
     */
    val totalWeight: Double get() = weight * quantity
}
