/*
 * Handles geocoder results for the map picker. A successful forward geocode clears any manual
 * address, moves the selected point and the camera to the found location, then starts a reverse
 * geocode. The reverse result ends the resolving state and fills in the city, the selected address
 * and up to eight candidate places. All state lives in MutableState holders owned by the caller,
 * so both callbacks write to the same selection the caller reads.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult

private class MapAddressListener(
    private val mapView: MapView,
    private val manuallySelectedAddress: MutableState<String?>,
    private val selectedPoint: MutableState<LatLng>,
    private val geoCoder: GeoCoder,
    private val resolving: MutableState<Boolean>,
    private val currentCity: MutableState<String>,
    private val selectedAddress: MutableState<String>,
    private val candidates: MutableState<List<MapAddressCandidate>>,
) : OnGetGeoCoderResultListener {
    override fun onGetGeoCodeResult(result: GeoCodeResult?) {
        // On any failure or missing location, resolving is cleared and the previous point, address
        // and candidates stay unchanged.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || result.location == null) {
            resolving.value = false
            return
        }
        // Cleared so that the coming reverse result sets the address instead of keeping an earlier
        // manual choice.
        manuallySelectedAddress.value = null
        selectedPoint.value = result.location
        mapView.map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(result.location, 18f))
        reverseGeocode(geoCoder, resolving, result.location)
    }

    override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
        // Resolving is cleared before the error check, so an error result also ends the loading
        // state.
        resolving.value = false
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            return
        }
        currentCity.value = result.addressDetail?.city.orEmpty()
        val mainAddress = result.address.orEmpty().trim()
        val confirmedAddress = manuallySelectedAddress.value
        // A manual choice wins over the geocoded address, and a blank geocoded address never
        // overwrites the current one.
        if (confirmedAddress != null) {
            selectedAddress.value = confirmedAddress
        } else if (mainAddress.isNotBlank()) {
            selectedAddress.value = mainAddress
        }
        val results = result.poiList.orEmpty()
            .mapNotNull { poi ->
                val title = poi.name.orEmpty().trim()
                val point = poi.location
                // Places without a location or a name are dropped; a blank place address falls
                // back to the main address as the subtitle.
                if (point == null || title.isBlank()) {
                    return@mapNotNull null
                }
                MapAddressCandidate(
                    title = title,
                    subtitle = poi.address.orEmpty().trim().ifBlank { mainAddress },
                    point = point,
                )
            }
            .toMutableList()
        // The main address is put first, pinned to the selected point, with a fixed subtitle
        // label.
        if (mainAddress.isNotBlank()) {
            results.add(
                0,
                MapAddressCandidate(
                    title = mainAddress,
                    subtitle = "地图中心位置",
                    point = selectedPoint.value,
                ),
            )
        }
        // distinctBy keeps the first entry for each title and subtitle pair, so the main entry
        // survives any duplicate of it; for example, ten places plus the main entry yield at most
        // eight candidates.
        candidates.value = results
            .distinctBy { it.title to it.subtitle }
            .take(8)
    }
}
