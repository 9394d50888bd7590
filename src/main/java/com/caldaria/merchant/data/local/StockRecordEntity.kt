/*
 * Defines the Room table of stock records. Each row holds one record for a scope: the product, the
 * operation with its quantity and the before and after levels, optional pricing, and optional
 * links to a shop, an order and a batch.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The key pairs scopeKey with recordId, so one recordId can recur across scopes but only once per
 * scope. The indexes serve lookups by shop and product or by related order or batch, and ordering
 * by occurredAt.
 */
@Entity(
    tableName = "stock_records",
    primaryKeys = ["scopeKey", "recordId"],
    indices = [
        Index(value = ["shopId", "productId"]),
        Index(value = ["relatedOrderId"]),
        Index(value = ["relatedBatchId"]),
        Index(value = ["occurredAt"])
    ]
)
/**
 * Nullable columns may be absent per record, while voucherImagesJson and itemsJson are never null
 * and hold JSON text.
 */
data class StockRecordEntity(
    val scopeKey: String,
    val recordId: String,
    val productId: String,
    val productName: String,
    val productCode: String?,
    val operationType: String,
    val quantity: Int,
    val beforeQuantity: Int,
    val afterQuantity: Int,
    val unit: String,
    val unitPrice: Double?,
    val totalAmount: Double?,
    val operatedBy: String,
    val reason: String?,
    val batchNumber: String?,
    val voucherImagesJson: String,
    val supplierName: String?,
    val occurredAt: Long,
    val note: String?,
    val shopId: String?,
    val relatedOrderId: String?,
    val relatedOrderNumber: String?,
    val relatedBatchId: String?,
    val relatedBatchNumber: String?,
    val itemsJson: String
)
