package com.caldaria.merchant.auth.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The activity a Compose context belongs to, unwrapping ContextWrappers; null when there is none.
 */
internal fun findHostActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
