/*
 * Shows a localized string resource as text in a fixed ARGB color written inline rather than a
 * named color constant.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object AgriServiceScreensLambda63 {
    @Composable
    operator fun invoke() {
        Text(appString(R.string.auto_l10n_26cc26f412ff), color = Color(0xFF5F6F69))
    }
}
