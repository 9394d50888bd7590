/*
 * Switches the map back to the normal type and clears the satellite, tiles-ready and slow-loading
 * flags, so the caller's loading state starts over for the new tiles.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapView

private class ResetMapTypeAction(
    private val mapView: MapView,
    private val usingSatellite: MutableState<Boolean>,
    private val mapTilesReady: MutableState<Boolean>,
    private val mapLoadingSlow: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        usingSatellite.value = false
        mapTilesReady.value = false
        mapLoadingSlow.value = false
        mapView.map.mapType = BaiduMap.MAP_TYPE_NORMAL
    }
}
