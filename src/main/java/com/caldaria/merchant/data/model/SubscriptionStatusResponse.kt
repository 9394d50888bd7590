/*
 * Reports whether a subscription exists, with optional subscription, plan, remaining days and
 * usage; expiry defaults to false.
 */
package com.caldaria.merchant.data.model

data class SubscriptionStatusResponse(
    val hasSubscription: Boolean,
    val subscription: ShopSubscription? = null,
    val plan: SubscriptionPlan? = null,
    val isExpired: Boolean = false,
    val daysRemaining: Int? = null,
    val usage: SubscriptionUsage? = null
)
