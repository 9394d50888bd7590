/*
 * Fills a status card's button row with a 28dp subscription icon, an 8dp gap and a bold white
 * label chosen from hasSubscription and isTrial.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

private class PremiumStatusCardButtonContent(
    private val hasSubscription: Boolean,
    private val isTrial: Boolean
) {
    /**
     * hasSubscription is checked before isTrial, so an account without a subscription gets the
     * subscribe-now label even when isTrial is true. With a subscription, a trial gets the upgrade
     * label and any other plan gets renew-and-upgrade.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        // 按钮图标
        val iconPainter = hejiPainter(R.drawable.heji_settings_subscription)
        // Color.Unspecified keeps the drawable's own colours instead of tinting it white like the
        // label.
        Icon(
            painter = iconPainter,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.width(8.dp))

        // 按钮文字
        Text(
            text = if (!hasSubscription) stringResource(R.string.sub_subscribe_now) else if (isTrial) stringResource(R.string.sub_upgrade) else stringResource(R.string.sub_renew_upgrade),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
}
