/*
 * Tears the map down when the effect leaves composition. Listeners are detached first, so no
 * callback reaches a destroyed map; then the geocoder is destroyed, and the view is paused and
 * destroyed.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.search.geocode.GeoCoder

private class MapViewDisposable(
    private val mapView: MapView,
    private val geoCoder: GeoCoder,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.map.setOnMapStatusChangeListener(null)
        mapView.map.setOnMapTileLoadedCallback(null)
        mapView.map.setOnMapRenderValidDataListener(null)
        geoCoder.destroy()
        mapView.onPause()
        mapView.onDestroy()
    }
}
