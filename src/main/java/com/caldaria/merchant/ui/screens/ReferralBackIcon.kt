/*
 * Draws a fixed-size back icon for the referral screen.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

@Composable
fun ReferralBackIcon() {
    // The label comes from a string resource, so screen readers announce it. Color.Unspecified
    // applies no tint, so the drawable keeps its own colors at 28dp.
    Icon(
        hejiPainter(R.drawable.heji_utility_back),
        appString(R.string.back),
        modifier = Modifier.size(28.dp),
        tint = Color.Unspecified
    )
}
