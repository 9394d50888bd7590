/*
 * Shows a localized string resource as bold AgriInk text, and invoke takes no scope, so any
 * composable slot can call it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object AgriServiceScreensLambda62 {
    @Composable
    operator fun invoke() {
        Text(appString(R.string.auto_l10n_9985617b7f12), color = AgriInk, fontWeight = FontWeight.Bold)
    }
}
