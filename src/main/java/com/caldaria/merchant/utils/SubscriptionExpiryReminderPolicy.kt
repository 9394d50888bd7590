/*
 * Decides whether a shop's subscription expiry reminder is due and records when it was shown.
 * shouldShow skips lifetime plans and subscriptions with no end date. It then tests the remaining
 * days against a threshold set by the plan, and throttles with an interval that shrinks as expiry
 * nears. markShown stores the per-shop timestamp that shouldShow compares against.
 */
package com.caldaria.merchant.utils

import android.content.Context
import com.caldaria.merchant.data.model.SubscriptionStatusResponse

object SubscriptionExpiryReminderPolicy {
    private const val PREFS_NAME = "subscription_expiry_reminder"
    private const val DAY_MILLIS = 24L * 60L * 60L * 1_000L

    fun shouldShow(context: Context, shopId: String, status: SubscriptionStatusResponse): Boolean {
        val remainingDays = status.daysRemaining
        // A plan counts as lifetime by name or by a non-positive duration; a missing duration
        // becomes 1, so it is not lifetime.
        val isLifetime = status.plan?.name.equals("lifetime", ignoreCase = true) ||
            (status.plan?.durationDays ?: 1) <= 0
        if (isLifetime || status.subscription?.endDate == null) return false

        // Plans of 365 days or more warn from 30 days out, and all other plans from 3; an annual
        // plan with 20 days left is eligible.
        val threshold = when {
            status.plan?.name.equals("trial", ignoreCase = true) -> 3
            status.plan?.displayName?.contains("试用") == true -> 3
            (status.plan?.durationDays ?: 0) >= 365 -> 30
            else -> 3
        }
        val eligible = status.isExpired || (remainingDays != null && remainingDays <= threshold)
        if (!eligible) return false

        // With 20 days left the wait is 7 days, with 5 left it is 2, and with 2 left or after
        // expiry it is 1.
        val interval = when {
            status.isExpired -> DAY_MILLIS
            remainingDays != null && remainingDays <= 3 -> DAY_MILLIS
            remainingDays != null && remainingDays <= 7 -> 2 * DAY_MILLIS
            else -> 7 * DAY_MILLIS
        }
        val lastShownAt = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong("last_shown_$shopId", 0L)
        // A shop never marked reads 0, so its first eligible check returns true.
        return System.currentTimeMillis() - lastShownAt >= interval
    }

    fun markShown(context: Context, shopId: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong("last_shown_$shopId", System.currentTimeMillis())
            .apply()
    }
}
