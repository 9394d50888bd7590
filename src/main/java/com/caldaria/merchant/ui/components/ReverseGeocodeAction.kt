package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption

internal class ReverseGeocodeAction(
    private val geoCoder: GeoCoder,
    private val resolvingState: MutableState<Boolean>,
    private val selectedPointState: MutableState<LatLng>
) : () -> Unit {
    /**
     * Geocodes the point current at invoke time, not at construction.
     */
    override fun invoke() {
        geoCoder.reverseGeocode(selectedPointState.value, resolvingState)
    }
}

/**
 * Marks the lookup as running and asks for the address around the point (1,000 m radius); the
 * coder's listener clears the flag when the answer arrives.
 */
internal fun reverseGeocode(geoCoder: GeoCoder, resolving: MutableState<Boolean>, point: LatLng) {
    resolving.value = true
    geoCoder.reverseGeoCode(ReverseGeoCodeOption().location(point).newVersion(1).radius(1_000))
}

internal fun GeoCoder.reverseGeocode(point: LatLng, resolving: MutableState<Boolean>) =
    reverseGeocode(this, resolving, point)
