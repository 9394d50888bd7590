package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder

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
