/*
 * Shows a short Toast whose text is the string resource passed to appString together with the
 * exception's message.
 */
package com.caldaria.merchant.ui.components

import android.content.Context

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * 显示创建错误的Toast消息
 * 
 * @param context Context实例，用于显示Toast
 * @param e 异常对象，包含错误信息
 */
fun showCreateErrorToast(context: Context, e: Exception): Unit {
    // e.message can be null and is handed to appString unchanged.
    android.widget.Toast.makeText(
        context,
        appString(R.string.auto_l10n_751f70129698, e.message),
        android.widget.Toast.LENGTH_SHORT
    ).show()
}
