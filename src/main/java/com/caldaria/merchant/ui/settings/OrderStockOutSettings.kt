/*
 * Stores an on/off flag for each user and shop pair in shared preferences. Both accessors build
 * the key from the current application ids; when either id is missing or blank, reads return false
 * and writes are dropped.
 */
package com.caldaria.merchant.ui.settings

import android.content.Context
import com.caldaria.merchant.MerchantApplication

object OrderStockOutSettings {
    fun isEnabled(context: Context): Boolean {
        val key = preferenceKey(
            MerchantApplication.currentUserId,
            MerchantApplication.currentShopId
        ) ?: return false
        return context.applicationContext
            .getSharedPreferences("order_stock_out_settings", Context.MODE_PRIVATE)
            .getBoolean(key, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        val key = preferenceKey(
            MerchantApplication.currentUserId,
            MerchantApplication.currentShopId
        ) ?: return
        context.applicationContext
            .getSharedPreferences("order_stock_out_settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, enabled)
            .apply()
    }

    // The user id length keeps keys unambiguous when ids contain ':'.
    internal fun preferenceKey(userId: String?, shopId: String?): String? {
        if (userId.isNullOrBlank() || shopId.isNullOrBlank()) return null
        // Example: user "a:b" with shop "c" gives on_order:3:a:b:c, while user "a" with shop "b:c"
        // gives on_order:1:a:b:c.
        return "on_order:${userId.length}:$userId:$shopId"
    }
}
