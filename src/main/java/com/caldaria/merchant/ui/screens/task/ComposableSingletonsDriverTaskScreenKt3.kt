/*
 * Supplies a white logout icon with a localized content description as a shared composable for the
 * driver task screen.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * The white tint overrides the drawable's colors, and the description lets accessibility services
 * announce the icon.
 */
internal val driverTaskLambda3: @Composable () -> Unit =
    {
        Icon(
            painter = hejiPainter(R.drawable.heji_settings_logout),
            contentDescription = appString(R.string.auto_l10n_b7fd2c1683eb),
            tint = Color.White,
        )
    }
