package com.caldaria.merchant.ui.util

import androidx.compose.ui.unit.Dp

/**
 * Represents the responsive layout configuration for the current screen.
 */
data class LayoutConfig(
    val screenSizeClass: ScreenSizeClass,
    val orientation: ScreenOrientation,
    val maxWidth: Dp,
    val maxHeight: Dp
)
