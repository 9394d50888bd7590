/*
 * Describes one subscription plan: identity, duration in days, pricing, count limits, feature
 * list, active flag and sort position.
 */
package com.caldaria.merchant.data.model

/**
 * Count limits default to -1, and both timestamps default to the construction time in epoch
 * milliseconds.
 */
data class SubscriptionPlan(
    val id: String,
    val name: String,
    val displayName: String,
    val description: String? = null,
    val durationDays: Int,
    val price: Double = 0.0,
    val originalPrice: Double? = null,
    val maxProducts: Int = -1,
    val maxCustomers: Int = -1,
    val maxOrdersPerMonth: Int = -1,
    val maxEmployees: Int = -1,
    val features: List<String> = emptyList(),
    val isActive: Boolean = true,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
