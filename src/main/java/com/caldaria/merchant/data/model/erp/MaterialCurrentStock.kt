/*
 * Holds one material's current quantity in one depot with low and high safe-stock thresholds, 10
 * and 1000 by default, and grades that quantity into a stock level.
 */
package com.caldaria.merchant.data.model.erp

data class MaterialCurrentStock(
    val id: String,
    val materialId: String,
    val materialName: String,
    val depotId: String,
    val depotName: String,
    val currentNumber: Int,
    val lowSafeStock: Int = 10,
    val highSafeStock: Int = 1000,
    val shopId: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
) {
    fun isBelowSafeStock(): Boolean = currentNumber < lowSafeStock
    fun isAboveSafeStock(): Boolean = currentNumber > highSafeStock
    fun isOutOfStock(): Boolean = currentNumber <= 0

    /**
     * Branches are checked in order, so 0 yields OUT_OF_STOCK rather than LOW; with defaults, 5
     * yields LOW and 1001 HIGH.
     */
    fun getStockStatus(): StockLevel = when {
        currentNumber <= 0 -> StockLevel.OUT_OF_STOCK
        currentNumber < lowSafeStock -> StockLevel.LOW
        currentNumber > highSafeStock -> StockLevel.HIGH
        else -> StockLevel.NORMAL
    }

    enum class StockLevel {
        OUT_OF_STOCK,
        LOW,
        NORMAL,
        HIGH
    }
}
