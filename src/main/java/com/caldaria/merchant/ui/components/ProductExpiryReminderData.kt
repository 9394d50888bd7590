/*
 * Counts of expired and expiring products, plus the product names to list.
 */
package com.caldaria.merchant.ui.components

data class ProductExpiryReminderData(
    val expiredProductCount: Int,
    val expiringProductCount: Int,
    val productNames: List<String>,
)
