/*
 * Sorts the current screen by its width in dp into a phone, tablet or desktop class and an
 * orientation, then maps that class to a fixed table of spacing, size and column values.
 * rememberScreenInfo is the single source of that data. The other helpers either call it or take
 * its ScreenInfo, then pick a value, pad or cap a modifier, or choose between a side-by-side and a
 * stacked layout. Each call site remembers its own result and recomputes it only when the
 * configuration's width or height changes.
 */
package com.caldaria.merchant.ui.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Responsive utilities for handling different screen sizes and orientations.
 */

/**
 * Get responsive screen information based on current configuration
 */
@Composable
fun rememberScreenInfo(): ScreenInfo {
    val configuration = LocalConfiguration.current
    val widthDp = configuration.screenWidthDp.dp
    val heightDp = configuration.screenHeightDp.dp

    // Keyed on both dimensions, so a rotation or window resize rebuilds the ScreenInfo while
    // ordinary recompositions reuse it.
    return remember(widthDp, heightDp) {
        // Only width decides the class: 599dp is a phone, 600dp to 839dp is a tablet, and 840dp
        // and up is desktop; height plays no part here.
        val deviceType = when {
            widthDp < 600.dp -> DeviceType.PHONE
            widthDp < 840.dp -> DeviceType.TABLET
            else -> DeviceType.DESKTOP
        }

        // The comparison is strict, so a square screen counts as portrait.
        val orientation = if (widthDp > heightDp) {
            ScreenOrientation.LANDSCAPE
        } else {
            ScreenOrientation.PORTRAIT
        }

        val dimensions = when (deviceType) {
            DeviceType.PHONE -> {
                // Phone values shrink on small screens; a 360x640 screen is both narrow and short,
                // giving 12dp screen and section padding, 8dp item spacing and 42dp header
                // buttons.
                val veryNarrow = widthDp <= 360.dp
                val veryShort = heightDp <= 640.dp
                ResponsiveDimensions(
                    screenPadding = if (veryNarrow) 12.dp else 16.dp,
                    sectionPadding = if (veryNarrow || veryShort) 12.dp else 16.dp,
                    itemSpacing = if (veryShort) 8.dp else 12.dp,
                    gridColumns = 2,
                    detailGridColumns = 1,
                    fontScale = 1.0f,
                    titleSize = 16.dp,
                    headerIconSize = 24.dp,
                    headerButtonSize = if (veryNarrow) 42.dp else 48.dp,
                    headerButtonSpacing = 12.dp,
                    cardElevation = 2.dp,
                    maxContentWidth = Dp.Infinity,
                    maxGridColumns = 4,
                    eventsGridColumns = if (orientation == ScreenOrientation.PORTRAIT) 2 else 4,
                    useTwoColumnDetail = false,
                    bottomPadding = if (veryShort) 64.dp else 72.dp,
                    emptyStateSize = if (veryShort) 52.dp else 56.dp,
                    quickMenuCollapsedWidth = if (veryShort) 72.dp else 80.dp,
                    quickMenuExpandedWidth = if (veryNarrow) 52.dp else 56.dp
                )
            }
            // Tablet values vary only with orientation, not with the exact size, and
            // maxContentWidth sets the cap used by the width and padding modifiers below.
            DeviceType.TABLET -> ResponsiveDimensions(
                screenPadding = 24.dp,
                sectionPadding = 20.dp,
                itemSpacing = 16.dp,
                gridColumns = if (orientation == ScreenOrientation.LANDSCAPE) 4 else 3,
                detailGridColumns = if (orientation == ScreenOrientation.LANDSCAPE) 2 else 1,
                fontScale = 1.1f,
                titleSize = 18.dp,
                headerIconSize = 28.dp,
                headerButtonSize = 56.dp,
                headerButtonSpacing = 16.dp,
                cardElevation = 3.dp,
                maxContentWidth = 900.dp,
                maxGridColumns = if (orientation == ScreenOrientation.LANDSCAPE) 6 else 5, // allow up to 6 columns on wide layouts
                eventsGridColumns = if (orientation == ScreenOrientation.LANDSCAPE) 4 else 3,
                useTwoColumnDetail = orientation == ScreenOrientation.LANDSCAPE,
                bottomPadding = 80.dp,
                emptyStateSize = 64.dp,
                quickMenuCollapsedWidth = 88.dp,
                quickMenuExpandedWidth = 64.dp
            )
            // Desktop always uses two-column detail and five event columns; orientation changes
            // only gridColumns.
            DeviceType.DESKTOP -> ResponsiveDimensions(
                screenPadding = 32.dp,
                sectionPadding = 24.dp,
                itemSpacing = 20.dp,
                gridColumns = if (orientation == ScreenOrientation.LANDSCAPE) 5 else 4,
                detailGridColumns = 2,
                fontScale = 1.15f,
                titleSize = 20.dp,
                headerIconSize = 32.dp,
                headerButtonSize = 64.dp,
                headerButtonSpacing = 20.dp,
                cardElevation = 4.dp,
                maxContentWidth = 1200.dp,
                maxGridColumns = 8,        // allow up to 8 columns on ultra-wide
                eventsGridColumns = 5,
                useTwoColumnDetail = true,
                bottomPadding = 88.dp,
                emptyStateSize = 72.dp,
                quickMenuCollapsedWidth = 96.dp,
                quickMenuExpandedWidth = 72.dp
            )
        }

        // Raw width and height are kept so responsiveHorizontalPadding can compute leftover space
        // from them.
        ScreenInfo(
            deviceType = deviceType,
            orientation = orientation,
            widthDp = widthDp,
            heightDp = heightDp,
            dimensions = dimensions
        )
    }
}

/**
 * Modifier to apply responsive width constraints for tablets and desktops
 */
@Composable
fun Modifier.responsiveContentWidth(screenInfo: ScreenInfo): Modifier {
    // Float.POSITIVE_INFINITY.dp equals Dp.Infinity, so only the phone table, which sets no cap,
    // takes the else branch.
    return if (screenInfo.dimensions.maxContentWidth != Float.POSITIVE_INFINITY.dp) {
        // widthIn comes first so fillMaxWidth fills the parent but never beyond the cap; a 1400dp
        // desktop gets at most 1200dp.
        this
            .widthIn(max = screenInfo.dimensions.maxContentWidth)
            .fillMaxWidth()
    } else {
        this.fillMaxWidth()
    }
}

/**
 * Modifier for applying responsive horizontal padding
 */
@Composable
fun Modifier.responsiveHorizontalPadding(screenInfo: ScreenInfo): Modifier {
    val extraPadding = when (screenInfo.deviceType) {
        // Phones return zero directly because their maxContentWidth is infinite, and subtracting
        // it would not give a usable width.
        DeviceType.PHONE -> 0.dp
        DeviceType.TABLET -> {
            // Half of any width beyond the cap goes on each side; a tablet 800dp wide gives
            // -100dp, so the extra is 0 and the padding stays 24dp.
            val excessWidth = screenInfo.widthDp - screenInfo.dimensions.maxContentWidth
            if (excessWidth > 0.dp) excessWidth / 2 else 0.dp
        }
        DeviceType.DESKTOP -> {
            // A desktop 1400dp wide has 200dp of excess, so each side gets 100dp extra plus the
            // 32dp base, 132dp in total.
            val excessWidth = screenInfo.widthDp - screenInfo.dimensions.maxContentWidth
            if (excessWidth > 0.dp) excessWidth / 2 else 0.dp
        }
    }

    // The base padding is added on top of the extra, so every class keeps at least its
    // screenPadding (12dp to 32dp) on both sides.
    return this.padding(horizontal = screenInfo.dimensions.screenPadding + extraPadding)
}

/**
 * Get a value based on device type
 */
@Composable
fun <T> responsiveValue(
    phone: T,
    tablet: T = phone,
    desktop: T = tablet
): T {
    // Each default falls back to the one before it: responsiveValue(1, 2) yields 1 on phones and 2
    // on tablets and desktops.
    val screenInfo = rememberScreenInfo()
    return when (screenInfo.deviceType) {
        DeviceType.PHONE -> phone
        DeviceType.TABLET -> tablet
        DeviceType.DESKTOP -> desktop
    }
}

/**
 * Responsive typography scaling based on screen size
 */
@Composable
fun responsiveFontSize(baseSizeSp: Float): Float {
    val screenInfo = rememberScreenInfo()
    // Multiplies by the class's fontScale, so 14f stays 14 on a phone, becomes about 15.4 on a
    // tablet and 16.1 on desktop; the result is a plain Float the caller must turn into sp.
    return baseSizeSp * screenInfo.dimensions.fontScale
}

/**
 * Check if current device is a large screen (tablet or desktop)
 */
@Composable
fun isLargeScreen(): Boolean {
    val screenInfo = rememberScreenInfo()
    // True for any width of 600dp or more, in either orientation.
    return screenInfo.deviceType != DeviceType.PHONE
}

/**
 * Check if device is in landscape mode
 */
@Composable
fun isLandscape(): Boolean {
    val screenInfo = rememberScreenInfo()
    // Uses the same width-greater-than-height test as rememberScreenInfo, so square screens return
    // false.
    return screenInfo.orientation == ScreenOrientation.LANDSCAPE
}

/**
 * Grid placeholder that resolves a responsive column count; it does not lay out [content]
 */
@Composable
fun ResponsiveGrid(
    modifier: Modifier = Modifier,
    columns: Int? = null,
    horizontalSpacing: Dp = 12.dp,
    verticalSpacing: Dp = 12.dp,
    content: @Composable () -> Unit
) {
    val screenInfo = rememberScreenInfo()
    // An explicit column count wins; null falls back to the table, for example 3 on a portrait
    // tablet or 5 on a landscape desktop.
    val actualColumns = columns ?: screenInfo.dimensions.gridColumns
}

/**
 * Detail layout that switches between single and two-column based on screen width
 */
@Composable
fun TwoColumnDetailLayout(
    modifier: Modifier = Modifier,
    leftContent: @Composable ColumnScope.() -> Unit,
    rightContent: @Composable ColumnScope.() -> Unit
) {
    val screenInfo = rememberScreenInfo()
    
    // True on landscape tablets and on all desktops, false on every phone.
    if (screenInfo.dimensions.useTwoColumnDetail) {
        // The caller's modifier applies to this outer Row only; the inner columns get fresh
        // modifiers.
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(screenInfo.dimensions.itemSpacing),
            verticalAlignment = Alignment.Top
        ) {
            // Both columns use weight 1f, so they split the width left after itemSpacing equally;
            // a 1200dp desktop row with 20dp spacing gives 590dp each.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = leftContent
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = rightContent
            )
        }
    } else {
        // The narrow layout stacks the same two sections in one Column, with the left content on
        // top.
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both ColumnScope lambdas receive this Column's scope, so any ColumnScope modifiers
            // they use act on this single column.
            leftContent()
            // The spacer keeps the same gap between sections as spacedBy gives in the side-by-side
            // Row.
            Spacer(Modifier.height(screenInfo.dimensions.itemSpacing))
            rightContent()
        }
    }
}

/**
 * Responsive container for list items that centers content on larger screens
 */
@Composable
fun ResponsiveListContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val screenInfo = rememberScreenInfo()
    
    // Padding comes after fillMaxSize, so the Box still takes the full space while its content
    // sits inside the padding; on a 1400dp desktop that leaves 1136dp of width.
    Box(
        modifier = modifier
            .fillMaxSize()
            .responsiveHorizontalPadding(screenInfo),
        content = { content() }
    )
}
