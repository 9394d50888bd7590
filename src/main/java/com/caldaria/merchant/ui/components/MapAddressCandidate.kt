/*
 * Holds one address choice: a display title, a subtitle and its map coordinate.
 */
package com.caldaria.merchant.ui.components

import com.baidu.mapapi.model.LatLng

internal data class MapAddressCandidate(
    val title: String,
    val subtitle: String,
    val point: LatLng,
)
