/*
 * Shows a short Toast with the fixed customer-synced string resource.
 */
package com.caldaria.merchant.ui.components

import android.content.Context

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * 显示客户已同步的Toast消息
 * 
 * @param context Context实例，用于显示Toast
 */
fun showCustomerSyncedToast(context: Context): Unit {
    // The context is used only to create the Toast; the text is looked up through appString.
    android.widget.Toast.makeText(
        context,
        appString(R.string.customer_synced),
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
