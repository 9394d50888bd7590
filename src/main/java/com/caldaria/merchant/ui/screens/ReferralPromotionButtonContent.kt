/*
 * Builds a promotion button's inside: a row of icon, 8dp gap and a label, styled the same as the
 * payment button.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

@Composable
fun RowScope.ReferralPromotionButtonContent() {
    // A null description leaves the label as the accessible name. Color.Unspecified keeps the
    // drawable's own colors.
    Icon(hejiPainter(R.drawable.heji_settings_promotion), null, Modifier.size(26.dp), tint = Color.Unspecified)
    Spacer(Modifier.width(8.dp))
    // Uses the same 15sp semibold as ReferralPaymentButtonContent, so paired buttons look alike.
    Text(appString(R.string.auto_l10n_1b0c89859193), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
