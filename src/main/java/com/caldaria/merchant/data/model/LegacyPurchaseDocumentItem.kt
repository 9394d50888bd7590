/*
 * Holds one imported purchase line whose product id may be absent, with sourceRowNumber recording
 * the row it came from.
 */
package com.caldaria.merchant.data.model

data class LegacyPurchaseDocumentItem(
    val id: String,
    val productId: String?,
    val productName: String,
    val productionLicenseNumber: String?,
    val manufacturer: String?,
    val specification: String?,
    val unitCost: Double,
    val quantity: Double,
    val unit: String,
    val subtotal: Double,
    val sourceRowNumber: Int
)
