/*
 * Keeps nullable customer details, an order time in milliseconds and a source image URL.
 */
package com.caldaria.merchant.ui.components

data class AppliedAiOrderContext(
    val customerName: String?,
    val customerPhone: String?,
    val customerAddress: String?,
    val orderTimeMillis: Long?,
    val sourceImageUrl: String?
)
