/*
 * Carries a trial activation result; subscription and plan default to null whatever the value of
 * success.
 */
package com.caldaria.merchant.data.model

data class ActivateTrialResponse(
    val success: Boolean,
    val subscription: ShopSubscription? = null,
    val plan: SubscriptionPlan? = null
)
