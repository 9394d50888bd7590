/*
 * Shows a small semibold text badge for a shop join request. The single isRejected flag picks both
 * the string resource and the text color, so any request that is not rejected reads as pending.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R

/**
 * Renders the small status pill for a pending or rejected join request.
 */
@Composable
internal fun JoinStatusLabel(isRejected: Boolean) {
    val text = if (isRejected) {
        stringResource(R.string.shop_membership_rejected)
    } else {
        stringResource(R.string.shop_join_pending)
    }
    // The padding sits on the Text's own modifier, so the badge takes 8dp of space on each side
    // horizontally and 4dp vertically around its text.
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        fontSize = 10.sp,
        color = if (isRejected) Color(0xFFBC3B3B) else Color(0xFFB56700),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}
