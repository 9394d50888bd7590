/*
 * Turns geocoding answers into shared state for the location picker. A forward result moves the
 * selection and web map to the found point and starts a reverse lookup, which raises the resolving
 * flag again. The reverse result clears that flag and fills in the city, the address and up to
 * twelve address candidates. A failed result of either kind clears the flag and changes nothing
 * else.
 */
package com.caldaria.merchant.ui.components

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult

internal class HarmonyGeoCoderListener(
    private val explicitSelectionState: MutableState<String?>,
    private val selectedPointState: MutableState<LatLng>,
    private val webViewState: MutableState<WebView?>,
    private val geoCoder: GeoCoder,
    private val resolvingState: MutableState<Boolean>,
    private val currentCityState: MutableState<String>,
    private val selectedAddressState: MutableState<String>,
    private val candidatesState: MutableState<List<HarmonyAddressCandidate>>
) : OnGetGeoCoderResultListener {
    override fun onGetGeoCodeResult(result: GeoCodeResult?) {
        val location = result?.location
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || location == null) {
            resolvingState.value = false
            return
        }
        // Clearing the explicit selection lets the reverse result that follows write its own
        // address.
        explicitSelectionState.value = null
        selectedPointState.value = location
        webViewState.value?.moveWebMap(location)
        geoCoder.reverseGeocode(location, resolvingState)
    }

    override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
        resolvingState.value = false
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) return
        val addressDetail = result.addressDetail
        currentCityState.value =
            addressDetail?.city.orEmpty()
        val address = result.address.orEmpty().trim()
        // A set explicit selection name wins; otherwise a blank address leaves the previous
        // address in place.
        explicitSelectionState.value?.let { selected ->
            selectedAddressState.value = selected
        } ?: run {
            if (address.isNotBlank()) {
                selectedAddressState.value = address
            }
        }

        val nearby = result.poiList.orEmpty()
            .mapNotNull { poi ->
                val latLng = poi.location ?: return@mapNotNull null
                val title = poi.name.orEmpty().trim()
                // POIs with no location or a blank name are dropped, and a blank POI address falls
                // back to the overall address.
                if (title.isBlank()) return@mapNotNull null
                HarmonyAddressCandidate(
                    title = title,
                    subtitle = poi.address.orEmpty().trim().ifBlank { address },
                    point = latLng
                )
            }
        // Current address first, then nearby POIs, without duplicate title/subtitle pairs
        val candidates = buildList {
            // The current-address entry comes first, with a fixed subtitle and the selected point,
            // and distinctBy keeps the first of each title/subtitle pair, so it wins over a
            // matching POI; for example, 15 POIs plus this entry make 16, which are cut to the
            // first 12.
            if (address.isNotBlank()) {
                add(HarmonyAddressCandidate(address, "当前定位附近", selectedPointState.value))
            }
            addAll(nearby)
        }
            .distinctBy { it.title to it.subtitle }
            .take(12)
        candidatesState.value = candidates
    }
}
