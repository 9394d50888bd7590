/*
 * Supplies a white refresh icon with a localized content description as one shared composable for
 * the driver task screen.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * Color.White replaces the drawable's own colors with solid white, unlike the untinted icons
 * elsewhere in this package.
 */
internal val driverTaskLambda1: @Composable () -> Unit =
    {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_refresh),
            contentDescription = appString(R.string.auto_l10n_38108eaa1d32),
            tint = Color.White,
        )
    }
