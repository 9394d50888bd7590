/*
 * Turns a location into a single address line for display.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.location.Geocoder
import android.location.Location
import java.util.Locale

// 地址编码失败或结果为空时返回 null。
private suspend fun mapAddress(context: Context, location: Location): String? = runCatching {
    // Asks Geocoder for at most one result in the China locale. It takes the first address line,
    // removes the country name text and trims it. An empty result, a blank line or any thrown
    // exception all yield null.
    Geocoder(context, Locale.CHINA)
        .getFromLocation(location.latitude, location.longitude, 1)
        ?.firstOrNull()
        ?.getAddressLine(0)
        ?.replace("中国", "")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
}.getOrNull()
