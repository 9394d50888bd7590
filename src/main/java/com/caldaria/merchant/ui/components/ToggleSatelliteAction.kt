/*
 * Switches between satellite and normal map. It resets the tile-ready and slow-load flags so tile
 * loading is tracked afresh for the new type.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapView

private fun ToggleSatelliteAction(mapView: MapView, usingSatellite: MutableState<Boolean>, mapTilesReady: MutableState<Boolean>, mapLoadingSlow: MutableState<Boolean>) {
    usingSatellite.value = !usingSatellite.value
    mapTilesReady.value = false
    mapLoadingSlow.value = false
    // This reads the flag after it was flipped, so the map type matches the new state.
    mapView.map.setMapType(if (usingSatellite.value) BaiduMap.MAP_TYPE_SATELLITE else BaiduMap.MAP_TYPE_NORMAL)
}
