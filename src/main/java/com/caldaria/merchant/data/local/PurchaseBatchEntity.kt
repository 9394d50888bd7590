/*
 * Maps one purchase batch to a Room row. It carries the bought and remaining quantity, the unit
 * and total cost, and the supplier and production details. Deletion state is kept on the row
 * itself.
 */
package com.caldaria.merchant.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets a batchId repeat across different scopeKey values. The indices serve
 * lookups by shop and product, by batch number and by update time.
 */
@Entity(
    tableName = "purchase_batches",
    primaryKeys = ["scopeKey", "batchId"],
    indices = [
        Index(value = ["shopId", "productId"]),
        Index(value = ["batchNumber"]),
        Index(value = ["updatedAt"])
    ]
)
data class PurchaseBatchEntity(
    val scopeKey: String,
    val batchId: String,
    val batchNumber: String,
    val productId: String,
    val productName: String,
    val productCode: String?,
    val quantity: Int,
    val unitCost: Double,
    val totalCost: Double,
    val remainingQuantity: Int,
    val unit: String,
    val supplierName: String?,
    val supplierPhone: String?,
    val externalOrderNumber: String?,
    val manufacturer: String?,
    val productionLicenseNumber: String?,
    val specification: String?,
    val productionDateOrLot: String?,
    val sourceSystem: String?,
    val importBatchId: String?,
    val affectsInventory: Boolean,
    val purchaseDate: Long,
    val expiryDate: Long?,
    val voucherImagesJson: String,
    val operatedBy: String,
    val note: String?,
    val shopId: String?,
    val warehouseId: String?,
    val warehouseName: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val isDeleted: Boolean,
    val deletedAt: Long?,
    val deletedBy: String?,
    val deleteReason: String?
)
