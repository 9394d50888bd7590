/*
 * Stores a fold's edges in dp. Width and height are clamped at zero, so left 10 with right 4 gives
 * width 0.
 */
package com.caldaria.merchant.ui.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class FoldBounds(
    val left: Dp = 0.dp,
    val top: Dp = 0.dp,
    val right: Dp = 0.dp,
    val bottom: Dp = 0.dp
) {
    val width: Dp get() = (right - left).coerceAtLeast(0.dp)
    val height: Dp get() = (bottom - top).coerceAtLeast(0.dp)
}
