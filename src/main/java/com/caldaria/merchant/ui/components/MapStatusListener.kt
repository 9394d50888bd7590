/*
 * Reacts only when the map stops moving. The new centre always becomes the selected point. Unless
 * a one-shot suppress flag is set, any manual address is then cleared and a reverse geocode is
 * started for that centre.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder

private class MapStatusListener(
    private val selectedPoint: MutableState<LatLng>,
    private val suppressNextMapFinish: MutableState<Boolean>,
    private val manuallySelectedAddress: MutableState<String?>,
    private val geoCoder: GeoCoder,
    private val resolving: MutableState<Boolean>,
) : BaiduMap.OnMapStatusChangeListener {
    override fun onMapStatusChangeStart(status: MapStatus?) = Unit

    override fun onMapStatusChangeStart(status: MapStatus?, reason: Int) = Unit

    override fun onMapStatusChange(status: MapStatus?) = Unit

    override fun onMapStatusChangeFinish(status: MapStatus?) {
        val target = status?.target ?: return
        selectedPoint.value = target
        // The flag skips geocoding for exactly one finish event and is reset here, so the next
        // move resolves normally.
        if (suppressNextMapFinish.value) {
            suppressNextMapFinish.value = false
            return
        }
        manuallySelectedAddress.value = null
        reverseGeocode(geoCoder, resolving, target)
    }
}
