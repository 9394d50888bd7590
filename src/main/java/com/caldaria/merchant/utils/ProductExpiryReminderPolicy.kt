/*
 * Limits the product expiry reminder to once per calendar day for each user and shop pair.
 * shouldShow compares the stored day with today, and markShown records today after display.
 */
package com.caldaria.merchant.utils

import android.content.Context

import java.time.LocalDate

object ProductExpiryReminderPolicy {
    private const val PREFS_NAME = "product_expiry_reminder"

    /**
     * This compares ISO date strings, so a null (never shown) or any earlier day makes the
     * reminder due.
     */
    fun isDue(lastShownDay: String?, today: LocalDate): Boolean =
        lastShownDay != today.toString()

    fun shouldShow(context: Context, userId: String, shopId: String, today: LocalDate): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The userId length prefix keeps keys distinct. For example, user "a_b" with shop "c" and
        // user "a" with shop "b_c" give "3_a_b_c" and "1_a_b_c". markShown must build the same
        // key.
        val key = "day_${userId.length}_${userId}_$shopId"
        return isDue(prefs.getString(key, null), today)
    }

    fun markShown(context: Context, userId: String, shopId: String, today: LocalDate) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "day_${userId.length}_${userId}_$shopId"
        prefs.edit().putString(key, today.toString()).apply()
    }
}
