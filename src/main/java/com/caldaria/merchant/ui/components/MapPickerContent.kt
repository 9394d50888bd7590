/*
 * Builds a full-screen location picker: a title bar with back and confirm actions, a map with a
 * center marker and status overlays, and a search panel below it. The class keeps no state of its
 * own. Every value lives in MutableState holders and instances supplied by the caller, which it
 * reads here and passes to LoadingHintContent, MapResetAction, MapToggleContent and
 * MapSearchPanel, so all of them share one map view and one geocoder. Confirming sends the chosen
 * address and the point's latitude and longitude to onConfirm.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder

internal class MapPickerContent(
    private val onDismiss: () -> Unit,
    private val onConfirm: (String, Double, Double) -> Unit,
    private val selectedAddress: MutableState<String>,
    private val selectedPoint: MutableState<LatLng?>,
    private val mapView: MapView,
    private val resolving: MutableState<Boolean>,
    private val mapTilesReady: MutableState<Boolean>,
    private val usingSatellite: MutableState<Boolean>,
    private val mapLoadingSlow: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val geoCoder: GeoCoder,
    private val currentCity: MutableState<String>,
    private val candidates: MutableState<List<MapAddressCandidate>>,
    private val suppressNextMapFinish: MutableState<Boolean>,
    private val manuallySelectedAddress: MutableState<String?>
) : (@Composable () -> Unit) {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // The title bar takes its natural height, and the map (weight 0.46) and search panel
        // (weight 0.54) split the rest of the column's height.
        Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // 顶部标题栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back calls onDismiss directly and does nothing to the selection state.
            IconButton(onClick = onDismiss, modifier = Modifier.size(42.dp)) {
                Text("‹", fontSize = 34.sp, color = PickerInk, fontWeight = FontWeight.Medium)
            }
            Column(Modifier.weight(1f)) {
                Text(appString(R.string.auto_l10n_14da3dc410e1), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = PickerInk)
                Text(appString(R.string.auto_l10n_ac7fd47ddcd9), fontSize = 10.sp, color = Color(0xFF72807B))
            }
            // Remembered per onConfirm, so the click handler changes only when onConfirm does. It
            // reads selectedPoint and selectedAddress when clicked, not when composed, so it
            // always sees the latest selection.
            val latest = remember(onConfirm) {
                {
                    val point = selectedPoint.value
                    // Both checks must pass. With an address but no point yet, the click does
                    // nothing.
                    if (selectedAddress.value.isNotBlank() && point != null) {
                        onConfirm(selectedAddress.value, point.latitude, point.longitude)
                    }
                }
            }
            // Enablement checks only the address, so the button can look active while the guard
            // above still blocks a click that has no point.
            TextButton(
                onClick = latest,
                enabled = selectedAddress.value.isNotBlank()
            ) {
                Text("确认", fontWeight = FontWeight.Bold)
            }
        }

        // 地图区域（占上半部分）
        Box(modifier = Modifier.fillMaxWidth().weight(0.46f)) {
            // The factory returns the caller's existing MapView rather than making a new one, so
            // the map's state and listeners stay outside this composable.
            AndroidView(
                factory = { mapView },
                modifier = Modifier.fillMaxSize()
            )
            // 中心标记
            Surface(
                modifier = Modifier.align(Alignment.Center).padding(bottom = 28.dp).size(42.dp),
                shape = RoundedCornerShape(50),
                color = Color.White,
                shadowElevation = 5.dp
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(appString(R.string.auto_l10n_f0ad9ddc3ac3), fontSize = 21.sp)
                }
            }

            // The spinner sits in the top-right corner while resolving is true. It is only drawn,
            // so the map and panel stay usable meanwhile.
            if (resolving.value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(14.dp)
                        .size(24.dp),
                    strokeWidth = 2.dp,
                    color = PickerGreen
                )
            }

            // The loading hint stays until mapTilesReady turns true. It gets the map view and
            // flags so its own controls can act on them.
            if (!mapTilesReady.value) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = 12.dp, top = 10.dp, end = 12.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = 0.94f),
                    shadowElevation = 4.dp
                ) {
                    LoadingHintContent(usingSatellite, mapLoadingSlow, mapView, mapTilesReady)
                }
            }
            // A new MapResetAction is built from the same shared map view and flags on each
            // recomposition. The label is drawn by MapToggleContent from usingSatellite.
            Surface(
                onClick = MapResetAction(mapView, usingSatellite, mapTilesReady, mapLoadingSlow),
                modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp),
                shape = RoundedCornerShape(10.dp),
                color = Color.White.copy(alpha = 0.94f),
                shadowElevation = 3.dp
            ) {
                MapToggleContent(usingSatellite)
            }
        }

        // 搜索面板（占下半部分）
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.54f),
            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            // The query, geocoder, city, candidate list and suppressNextMapFinish are used only
            // here, so any search or geocoding behavior depends on MapSearchPanel.
            MapSearchPanel(query, geoCoder, resolving, currentCity, selectedAddress, candidates, mapView, suppressNextMapFinish, selectedPoint, manuallySelectedAddress)
        }
    }
    }
}
