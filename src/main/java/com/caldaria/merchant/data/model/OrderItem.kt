/*
 * Holds one order line with its product reference, price, quantity, unit and optional descriptive
 * fields.
 */
package com.caldaria.merchant.data.model

data class OrderItem(
    val id: String,
    val productId: String,
    val productName: String,
    val price: Double,
    val quantity: Double,
    val unit: String,
    val subTotal: Double = price * quantity,
    val isTemporaryNonStock: Boolean = false,
    val specification: String? = null,
    val manufacturer: String? = null,
    val applicationScope: String? = null,
    val sourceRowNumber: Int? = null
)
