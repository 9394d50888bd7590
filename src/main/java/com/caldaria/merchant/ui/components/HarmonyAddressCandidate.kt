/*
 * Pairs a display title and subtitle with a Baidu map coordinate.
 */
package com.caldaria.merchant.ui.components

import com.baidu.mapapi.model.LatLng

internal data class HarmonyAddressCandidate(
    val title: String,
    val subtitle: String,
    val point: LatLng
)
