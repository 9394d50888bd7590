/*
 * Handles a point picked on the web map: it stores the point, shows any address that came with it,
 * then starts a reverse lookup to refine the address and candidates.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder

internal class PointPickedHandler(
    private val selectedPointState: MutableState<LatLng>,
    private val explicitSelectionState: MutableState<String?>,
    private val selectedAddressState: MutableState<String>,
    private val geoCoder: GeoCoder,
    private val resolvingState: MutableState<Boolean>
) : (Double, Double, String) -> Unit {
    override fun invoke(lat: Double, lng: Double, rawAddress: String) {
        val point = LatLng(lat, lng)
        selectedPointState.value = point
        // Clearing the explicit name lets the reverse result replace the raw address.
        explicitSelectionState.value = null
        if (rawAddress.isNotBlank()) {
            selectedAddressState.value = rawAddress
        }
        geoCoder.reverseGeocode(point, resolvingState)
    }
}
