/*
 * Holds one imported purchase order, with its import batch id, external order number, optional
 * supplier details and its item lines.
 */
package com.caldaria.merchant.data.model

data class LegacyPurchaseDocument(
    val id: String,
    val importBatchId: String,
    val externalOrderNumber: String,
    val supplierName: String?,
    val supplierPhone: String?,
    val purchaseDate: Long,
    val totalAmount: Double,
    val sourceStatus: String,
    val sourceSystem: String,
    val items: List<LegacyPurchaseDocumentItem>
)
