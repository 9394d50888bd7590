/*
 * Resolves string resources in the user's chosen language and returns empty when no application
 * instance exists.
 */
package com.caldaria.merchant.utils

import android.content.Context
import androidx.annotation.StringRes
import com.caldaria.merchant.MerchantApplication

fun appString(@StringRes id: Int, vararg formatArgs: Any?): String {
    val app = MerchantApplication.instance ?: return ""
    val context = LanguageManager.localizedResourceContext(app)
    if (formatArgs.isEmpty()) return context.getString(id)
    // Null arguments become empty strings.
    val safeArgs = formatArgs.map { it ?: "" }.toTypedArray()
    return context.getString(id, *safeArgs)
}
