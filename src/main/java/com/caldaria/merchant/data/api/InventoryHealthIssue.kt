/*
 * One inventory problem for a product, with severity, text, optional current and expected values,
 * and an auto-repair flag.
 */
package com.caldaria.merchant.data.api

data class InventoryHealthIssue(
    val id: String,
    val productId: String,
    val productName: String,
    val severity: String,
    val title: String,
    val detail: String,
    val currentValue: Int?,
    val expectedValue: Int?,
    val canAutoRepair: Boolean
)
