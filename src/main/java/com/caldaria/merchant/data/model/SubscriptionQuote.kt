package com.caldaria.merchant.data.model

/**
 * A pricing quote for a subscription plan.
 */
data class SubscriptionQuote(
    val planId: String,
    val planName: String,
    val displayName: String,
    val originalPrice: Double,
    val listedPrice: Double,
    val creditAmount: Double = 0.0,
    val payableAmount: Double,
    val durationDays: Int,
    val eligibility: String = "available",
    val eligibilityReason: String? = null,
    val effectiveRule: String = ""
)
