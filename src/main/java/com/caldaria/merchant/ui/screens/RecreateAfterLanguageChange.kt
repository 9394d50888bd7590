package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context

import com.caldaria.merchant.utils.LanguageManager

/**
 * If the context is not an Activity, the configuration is still updated but nothing is recreated.
 */
private class RecreateAfterLanguageChange(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Apply the selected locale, then restart the activity so its resources reload
        LanguageManager.updateConfiguration(context)
        (context as? Activity)?.recreate()
    }
}
