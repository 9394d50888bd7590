package com.caldaria.merchant.ui.utils

import androidx.compose.ui.unit.Dp

/**
 * Responsive dimension values that adapt to screen size
 */
data class ResponsiveDimensions(
    val screenPadding: Dp,
    val sectionPadding: Dp,
    val itemSpacing: Dp,
    val gridColumns: Int,
    val detailGridColumns: Int,
    val fontScale: Float,
    val titleSize: Dp,
    val headerIconSize: Dp,
    val headerButtonSize: Dp,
    val headerButtonSpacing: Dp,
    val cardElevation: Dp,
    val maxContentWidth: Dp,
    val maxGridColumns: Int,
    val eventsGridColumns: Int,
    val useTwoColumnDetail: Boolean,
    val bottomPadding: Dp,
    val emptyStateSize: Dp,
    val quickMenuCollapsedWidth: Dp,
    val quickMenuExpandedWidth: Dp
)
