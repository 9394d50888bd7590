/*
 * Immutable value that pairs a product ID with ledger and physical stock rollback quantities.
 */
package com.caldaria.merchant.data.model

data class ProductInventoryRollbackPlan(
    val productId: String,
    val ledgerRollbackDelta: Int,
    val physicalStockDelta: Int,
    val ledgerBeforeQuantity: Int,
    val ledgerAfterQuantity: Int
)
