/*
 * Holds one purchase lot of a product: its cost, stock left, supplier and provenance details, and
 * soft-delete fields. The computed properties derive stock and expiry facts from these values and
 * read the current clock on every call, so expiry results change as time passes.
 */
package com.caldaria.merchant.data.model

data class PurchaseBatch(
    val id: String,
    val batchNumber: String,
    val productId: String,
    val productName: String,
    val productCode: String? = null,
    val quantity: Int,
    val unitCost: Double,
    val totalCost: Double,
    val remainingQuantity: Int,
    val unit: String,
    val supplierName: String? = null,
    val supplierPhone: String? = null,
    val externalOrderNumber: String? = null,
    val manufacturer: String? = null,
    val productionLicenseNumber: String? = null,
    val specification: String? = null,
    val productionDateOrLot: String? = null,
    val sourceSystem: String? = null,
    val importBatchId: String? = null,
    val affectsInventory: Boolean = true,
    val purchaseDate: Long,
    val expiryDate: Long? = null,
    val voucherImages: List<String> = emptyList(),
    val operatedBy: String,
    val note: String? = null,
    val shopId: String? = null,
    val warehouseId: String? = null,
    val warehouseName: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val deletedAt: Long? = null,
    val deletedBy: String? = null,
    val deleteReason: String? = null
) {
    /**
     * Uses <= so a negative remaining count also counts as depleted.
     */
    val isFullyDepleted: Boolean get() = remainingQuantity <= 0
    val depletedQuantity: Int get() = quantity - remainingQuantity
    /**
     * Priced from unitCost, not totalCost: 30 left at 2.5 each gives 75.0.
     */
    val remainingValue: Double get() = remainingQuantity * unitCost
    val isExpired: Boolean get() = expiryDate != null && expiryDate < System.currentTimeMillis()
    /**
     * Integer division truncates toward zero: 36 hours left gives 1, and 12 hours past expiry
     * gives 0, not -1.
     */
    val daysUntilExpiry: Int? get() = expiryDate?.let { ((it - System.currentTimeMillis()) / (1000 * 60 * 60 * 24)).toInt() }
}
