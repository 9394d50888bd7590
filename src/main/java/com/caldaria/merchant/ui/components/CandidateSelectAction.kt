/*
 * Builds a click handler that selects a candidate: it sets the selected point, stores the same
 * address text in both address states, and animates the map to the point at zoom 18.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng

private fun CandidateSelectAction(item: MapAddressCandidate, mapView: MapView, suppressNextMapFinish: MutableState<Boolean>, selectedPoint: MutableState<LatLng?>, manuallySelectedAddress: MutableState<String?>, selectedAddress: MutableState<String?>): () -> Unit {
    return {
        // Raised before the animation starts, so the flag is already set when the map finishes
        // moving.
        suppressNextMapFinish.value = true
        selectedPoint.value = item.point
        // Blank parts are dropped and a subtitle equal to the title is removed, e.g. "A","A" gives
        // "A" and "A","B" gives "A · B".
        val picked = listOf(item.title, item.subtitle).filter { it.isNotBlank() }.distinct().joinToString(" · ")
        manuallySelectedAddress.value = picked
        selectedAddress.value = picked
        mapView.map.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(item.point, 18f))
    }
}
