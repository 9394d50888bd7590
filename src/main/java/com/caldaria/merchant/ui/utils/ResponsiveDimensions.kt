package com.caldaria.merchant.ui.utils

import androidx.compose.ui.unit.Dp

/**
 * Bundles the size-dependent layout values; ScreenInfo carries one instance alongside its device
 * type and orientation.
 */
data class ResponsiveDimensions(
    val screenPadding: Dp,
    val cardPadding: Dp,
    val itemSpacing: Dp,
    val gridColumns: Int,
    val listColumns: Int,
    val fontScale: Float,
    val iconSizeSmall: Dp,
    val iconSizeMedium: Dp,
    val iconSizeLarge: Dp,
    val cardCornerRadius: Dp,
    val cardElevation: Dp,
    val maxContentWidth: Dp,
    val quickActionColumns: Int,
    val statCardColumns: Int,
    val useTwoColumnDetail: Boolean,
    val listItemHeight: Dp,
    val topBarHeight: Dp,
    val bottomBarHeight: Dp,
    val fabSize: Dp
)
