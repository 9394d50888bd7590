package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a recent order's status label in the given color (the chip of a home recent-order card).
 */
@Composable
internal fun RecentOrderStatusText(
    statusText: String,
    statusColor: Color
) {
    Text(
        text = statusText,
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = statusColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.5.sp
    )
}
