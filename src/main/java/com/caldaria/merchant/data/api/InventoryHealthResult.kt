/*
 * Inventory check result: check time, product and healthy counts, and the issues found.
 */
package com.caldaria.merchant.data.api

data class InventoryHealthResult(
    val checkedAt: Long,
    val productCount: Int,
    val healthyCount: Int,
    val issues: List<InventoryHealthIssue>
)
