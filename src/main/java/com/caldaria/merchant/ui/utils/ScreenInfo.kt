/*
 * Holds the device type, orientation, size in dp and the matching dimensions; the size checks are
 * true only for phones.
 */
package com.caldaria.merchant.ui.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class ScreenInfo(
    val deviceType: DeviceType,
    val orientation: ScreenOrientation,
    val widthDp: Dp,
    val heightDp: Dp,
    val dimensions: ResponsiveDimensions
) {
    fun isNarrowPhone(): Boolean = deviceType == DeviceType.PHONE && widthDp <= 360.dp
    fun isShortPhone(): Boolean = deviceType == DeviceType.PHONE && heightDp <= 640.dp
    /**
     * Either limit is enough, so a 360x800 dp phone counts as small.
     */
    fun isSmallPhone(): Boolean = isNarrowPhone() || isShortPhone()
}
