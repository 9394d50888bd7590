/*
 * Shows a full-screen popup where the user picks a place on a Baidu map and confirms an address
 * with its coordinates. The public entry picks, once, between a compatibility picker and the
 * native map picker. In the native picker, one GeoCoder drives everything. Finishing a camera move
 * triggers a reverse lookup. Choosing a suggestion triggers a forward lookup, which moves the
 * camera and then runs a reverse lookup. The reverse result writes the address state that the
 * header, the bottom card and onConfirm read. Two private helpers build one address string from
 * the reverse-geocode fields.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeOption
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import kotlinx.coroutines.delay

/**
 * Accent colour for suggestion rows and the progress spinner; internal, so the rest of the module
 * can use it too.
 */
internal val PickerGreen = Color(0xFF11A79D)

/**
 * Colour of the slow-map tip's title.
 */
internal val PickerDeep = Color(0xFF075B57)

/**
 * Colour of the address text in the header and in the tip's body.
 */
internal val PickerInk = Color(0xFF163D3A)

internal val PickerLine = Color(0xFFD8EBE6)

/**
 * Entry point. Callers pass nullable starting coordinates and receive address text, latitude and
 * longitude on confirm; onDismiss is shared by the cancel button and back press.
 */
@Composable
fun BaiduFieldMapPicker(
    initialLatitude: Double?,
    initialLongitude: Double?,
    initialAddress: String,
    onDismiss: () -> Unit,
    onConfirm: (String, Double?, Double?) -> Unit,
) {
    // remember has no keys, so the check runs once per composition lifetime and the picker never
    // swaps implementations while it is open.
    val useCompatibilityMap = remember { shouldUseHarmonyMapCompatibility() }
    if (useCompatibilityMap) {
        HarmonyFieldMapPicker(
            initialLatitude = initialLatitude,
            initialLongitude = initialLongitude,
            initialAddress = initialAddress,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
        // The early return keeps the native picker from also being composed.
        return
    }
    NativeBaiduFieldMapPicker(
        initialLatitude = initialLatitude,
        initialLongitude = initialLongitude,
        initialAddress = initialAddress,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

@Composable
private fun NativeBaiduFieldMapPicker(
    initialLatitude: Double?,
    initialLongitude: Double?,
    initialAddress: String,
    onDismiss: () -> Unit,
    onConfirm: (String, Double?, Double?) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the coordinates, but selectedPointState and the map setup below read it only on
    // first composition, so later changes to the inputs do not move the map.
    val initialPoint = remember(initialLatitude, initialLongitude) {
        if (initialLatitude != null && initialLongitude != null) {
            LatLng(initialLatitude, initialLongitude)
        } else {
            // Centre of China when no coordinates are known yet
            LatLng(35.8617, 104.1954)
        }
    }
    // Current map centre. It is updated by camera move-finish and by both geocode results, and
    // read by the confirm button.
    val selectedPointState = remember { mutableStateOf(initialPoint) }
    // Address text shown in the header and bottom card and sent on confirm. It starts as
    // initialAddress and is overwritten by every successful reverse lookup.
    val selectedAddressState = remember { mutableStateOf(initialAddress) }
    // City from the last built reverse result. It scopes forward searches and replaces a blank
    // address on confirm.
    val selectedCityState = remember { mutableStateOf("") }
    val searchQueryState = remember { mutableStateOf("") }
    // Rows rendered under the search field; emptied when the query becomes blank or a row is
    // picked.
    val suggestionsState = remember { mutableStateOf(emptyList<MapAddressCandidate>()) }
    // True from a refreshAddress call until its reverse result arrives; it drives the centre
    // spinner.
    val geocodingState = remember { mutableStateOf(false) }
    // Title of the picked suggestion. While it is non-blank, the reverse callback shows it as the
    // address instead of building one. A user-driven camera move or a failed forward lookup clears
    // it.
    val manualAddressState = remember { mutableStateOf<String?>(null) }
    // Starts true to match the satellite map type set in the effect below. It is also a
    // LaunchedEffect key, so toggling it restarts the slow-map timer.
    val satelliteModeState = remember { mutableStateOf(true) }
    val mapReadyState = remember { mutableStateOf(false) }
    val showNetworkTipState = remember { mutableStateOf(false) }
    // Set when the camera is moved by code, so the next move-finish skips its reverse lookup
    val suppressReverseOnFinishState = remember { mutableStateOf(false) }
    // One MapView for the picker's life, built with the composition's context. The
    // DisposableEffect below resumes and destroys it, and AndroidView only hosts it.
    val mapView = remember { MapView(context) }
    // A single instance handles both forward and reverse lookups. Both results arrive in the one
    // listener set below, and the instance is destroyed on dispose.
    val geoCoder = remember { GeoCoder.newInstance() }

    // Restarts when readiness or map type changes. While the map is not ready, it hides the tip,
    // waits 3500 ms and shows the tip only if the map is still not ready. If the map becomes ready
    // during the wait, the key change cancels the wait.
    LaunchedEffect(mapReadyState.value, satelliteModeState.value) {
        if (mapReadyState.value) {
            showNetworkTipState.value = false
        } else {
            showNetworkTipState.value = false
            delay(3500)
            if (!mapReadyState.value) {
                showNetworkTipState.value = true
            }
        }
    }

    // Sets the spinner flag, then asks for a reverse lookup within a 1000 m radius. The result
    // arrives later in onGetReverseGeoCodeResult.
    val refreshAddress = { point: LatLng ->
        geocodingState.value = true
        geoCoder.reverseGeoCode(ReverseGeoCodeOption().location(point).newVersion(1).radius(1000))
    }

    // Both keys are remembered objects, so this runs once for the picker's life. The listener is
    // registered before the final refreshAddress call, so the first reverse result is not missed.
    DisposableEffect(mapView, geoCoder) {
        geoCoder.setOnGetGeoCodeResultListener(
            object : OnGetGeoCoderResultListener {
                // On success it stores the point, animates to zoom 18 and starts a reverse lookup.
                // When that animation finishes, the suppress flag set at click time is consumed,
                // so the finish does not start a second lookup or clear the picked title.
                override fun onGetGeoCodeResult(result: GeoCodeResult?) {
                    // A failed forward geocode leaves the map put. The suppress flag and the
                    // chosen suggestion are cleared, so the next drag looks up its own address.
                    if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || result.location == null) {
                        suppressReverseOnFinishState.value = false
                        manualAddressState.value = null
                        return
                    }
                    selectedPointState.value = result.location
                    mapView.map.animateMapStatus(
                        MapStatusUpdateFactory.newLatLngZoom(result.location, 18f),
                    )
                    // The lookup is started here because the move-finish it causes is suppressed.
                    // The reverse callback then finds manualAddressState set and shows the
                    // suggestion title.
                    refreshAddress(result.location)
                }

                // Clears the spinner before checking for errors, so a failed lookup does not leave
                // it spinning; on failure the previous address stays.
                override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                    geocodingState.value = false
                    if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                        return
                    }
                    // Snaps the selection to the location the service reports, which may differ
                    // from the point that was asked for.
                    result.location?.let { selectedPointState.value = it }
                    // A picked suggestion title wins. Returning here also leaves selectedCityState
                    // unchanged.
                    manualAddressState.value?.takeIf { it.isNotBlank() }?.let {
                        selectedAddressState.value = it
                        return
                    }
                    selectedCityState.value = result.addressDetail?.city.orEmpty()
                    // businessCircle is passed both as the street address and as the place-name
                    // fallback. Example: province P, city C, district D, street name S, number 12
                    // gives "PCDS12".
                    selectedAddressState.value = buildStandardEplotLocation(
                        province = result.addressDetail?.province.orEmpty(),
                        city = result.addressDetail?.city.orEmpty(),
                        district = result.addressDetail?.district.orEmpty(),
                        streetAddress = normalizeMapPoiAddress(
                            streetAddress = result.businessCircle,
                            address = result.addressDetail?.streetName,
                            streetNumber = result.addressDetail?.streetNumber,
                            poiName = result.businessCircle,
                            cityHint = result.addressDetail?.city,
                            districtHint = result.addressDetail?.district,
                            streetNameHint = result.addressDetail?.streetName,
                        ),
                        latitude = result.location?.latitude,
                        longitude = result.location?.longitude,
                    )
                }
            },
        )
        // The map is owned by this composable, so it is resumed here directly and destroyed in
        // onDispose.
        mapView.onResume()
        mapView.showZoomControls(false)
        mapView.showScaleControl(true)
        // Satellite matches the initial value of satelliteModeState.
        mapView.map.mapType = BaiduMap.MAP_TYPE_SATELLITE
        // Either this tile callback or valid render data marks the map ready, which cancels or
        // skips the slow-map tip through the LaunchedEffect key.
        mapView.map.setOnMapTileLoadedCallback {
            mapReadyState.value = true
            showNetworkTipState.value = false
        }
        // Only renders with valid data count; false reports are ignored, so the tip can still
        // appear.
        mapView.map.setOnMapRenderValidDataListener { hasValidData, _, _ ->
            if (hasValidData) {
                mapReadyState.value = true
                showNetworkTipState.value = false
            }
        }
        // Jumps without animation: zoom 5 for the country-wide view when coordinates are missing,
        // zoom 18 when they are known. The move-finish listener is registered only after this.
        mapView.map.setMapStatus(
            MapStatusUpdateFactory.newLatLngZoom(
                initialPoint,
                if (initialLatitude == null || initialLongitude == null) 5f else 18f,
            ),
        )
        mapView.map.setOnMapStatusChangeListener(
            object : BaiduMap.OnMapStatusChangeListener {
                override fun onMapStatusChangeStart(mapStatus: MapStatus?) = Unit

                override fun onMapStatusChange(mapStatus: MapStatus?) = Unit

                // Records the final centre. If code moved the camera, it consumes the flag and
                // stops. Otherwise the user dragged, so the picked title is dropped and the
                // address is looked up again.
                override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
                    val target = mapStatus?.target ?: return
                    selectedPointState.value = target
                    if (suppressReverseOnFinishState.value) {
                        suppressReverseOnFinishState.value = false
                        return
                    }
                    manualAddressState.value = null
                    refreshAddress(target)
                }
            },
        )
        // Fills the address for the starting point. A successful result replaces initialAddress,
        // including when the start is the fallback centre.
        refreshAddress(initialPoint)

        // Tears down the view and the geocoder created by the remembers above; after this, no
        // callbacks should write into this state.
        onDispose {
            mapView.onDestroy()
            geoCoder.destroy()
        }
    }

    // Focusable so the search field and back press work. Outside taps do not dismiss it. With
    // clipping off, it can cover the whole window.
    Popup(
        alignment = Alignment.TopStart,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            clippingEnabled = false,
        ),
    ) {
        // Inset paddings keep the content clear of the system bars and the on-screen keyboard.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            color = Color(0xFFF5FAF8),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = "选择埋设地点", fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.weight(1f))
                            TextButton(onClick = onDismiss) {
                                Text("取消")
                            }
                            // A blank address falls back to the last city. The coordinates passed
                            // are never null here, because the selected point is a non-null
                            // LatLng.
                            TextButton(
                                onClick = {
                                    onConfirm(
                                        selectedAddressState.value.ifBlank { selectedCityState.value },
                                        selectedPointState.value.latitude,
                                        selectedPointState.value.longitude,
                                    )
                                },
                            ) {
                                Text("确定")
                            }
                        }
                        // Typing only stores the query; clearing it also empties the suggestion
                        // rows.
                        OutlinedTextField(
                            value = searchQueryState.value,
                            onValueChange = { query ->
                                searchQueryState.value = query
                                if (query.isBlank()) {
                                    suggestionsState.value = emptyList()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                            singleLine = true,
                            shape = RoundedCornerShape(18.dp),
                            placeholder = { Text("搜索当前城市地点") },
                        )
                        // On click, the title is stored before the forward lookup, so the later
                        // reverse result keeps it. The suppress flag is set so the camera
                        // animation's finish skips its lookup. The search is scoped to the last
                        // known city.
                        suggestionsState.value.forEach { candidate ->
                            Text(
                                text = candidate.title,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp)
                                    .clickable {
                                        manualAddressState.value = candidate.title
                                        suppressReverseOnFinishState.value = true
                                        searchQueryState.value = candidate.title
                                        suggestionsState.value = emptyList()
                                        geoCoder.geocode(
                                            GeoCodeOption()
                                                .city(selectedCityState.value)
                                                .address(candidate.title),
                                        )
                                    },
                                color = PickerGreen,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        // Shows a prompt instead of an empty line while no address is known.
                        Text(
                            text = selectedAddressState.value.ifBlank { "默认从中国全国视角开始，请输入详细位置进行精确定位" },
                            modifier = Modifier.padding(top = 12.dp),
                            color = PickerInk,
                        )
                    }
                }

                // The map takes all height left under the header card.
                Box(modifier = Modifier.weight(1f)) {
                    // factory returns the remembered view, so recompositions reuse the same map
                    // instance.
                    AndroidView(
                        factory = { mapView },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Shown only after the 3.5 s timer fired and while the map still has not
                    // become ready.
                    if (showNetworkTipState.value && !mapReadyState.value) {
                        Card(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(24.dp)
                                .background(Color.Transparent),
                            shape = RoundedCornerShape(22.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.97f)),
                            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
                        ) {
                            Column(
                                modifier = Modifier.padding(20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = "地图加载较慢",
                                    color = PickerDeep,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = "如果地图区域仍是空白，请检查网络或稍后重试。",
                                    modifier = Modifier
                                        .padding(top = 8.dp)
                                        .widthIn(max = 240.dp),
                                    color = PickerInk,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Flips the state and the map type together. The state change
                                // restarts the LaunchedEffect, which hides the tip for another 3.5
                                // s wait.
                                TextButton(
                                    onClick = {
                                        satelliteModeState.value = !satelliteModeState.value
                                        mapView.map.mapType = if (satelliteModeState.value) {
                                            BaiduMap.MAP_TYPE_SATELLITE
                                        } else {
                                            BaiduMap.MAP_TYPE_NORMAL
                                        }
                                    },
                                ) {
                                    Text(if (satelliteModeState.value) "当前为卫星视图" else "切换到卫星视图")
                                }
                            }
                        }
                    }
                    // Floating copy of the address over the map, with a waiting placeholder while
                    // it is blank.
                    Card(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(16.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.95f)),
                        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
                    ) {
                        Text(
                            text = "当前地址：${selectedAddressState.value.ifBlank { "等待定位" }}",
                            modifier = Modifier
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                                .widthIn(max = 300.dp),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // Visible while a reverse lookup is pending.
                    if (geocodingState.value) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(20.dp),
                            color = PickerGreen,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Street part of a reverse-geocoded place: street name and number when known, else the given
 * street address or place name, without a leading city or district already shown before it.
 */
private fun normalizeMapPoiAddress(
    streetAddress: String?,
    address: String?,
    streetNumber: String?,
    poiName: String?,
    cityHint: String?,
    districtHint: String?,
    streetNameHint: String?,
): String {
    // Joins the trimmed, non-empty street name and number without a separator. Example: "S" and "
    // 12 " give "S12". If both are missing, it uses the trimmed street-name hint.
    val street = listOf(address, streetNumber)
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .joinToString("")
        .ifBlank { streetNameHint.orEmpty().trim() }
    // Falls back in order to the street address, then the place name.
    var text = street.ifBlank { streetAddress.orEmpty().trim() }.ifBlank { poiName.orEmpty().trim() }
    // Strips the city and then the district, only as leading text. Example: "CDS" with city C and
    // district D becomes "DS" and then "S". In the reverse order, the city would not come off.
    listOf(cityHint, districtHint).forEach { hint ->
        hint?.trim()?.takeIf(String::isNotEmpty)?.let { text = text.removePrefix(it) }
    }
    // Trims once more, because removing a prefix can expose leading spaces.
    return text.trim()
}

/**
 * Address text of a picked place: province, city (left out when it repeats the province),
 * district and street. With no part known, the coordinates stand in.
 */
private fun buildStandardEplotLocation(
    province: String,
    city: String,
    district: String,
    streetAddress: String,
    latitude: Double?,
    longitude: Double?,
): String {
    // The city is compared with the province before trimming. Example: province X, city X,
    // district Y, street Z give "XYZ".
    val text = listOf(province, city.takeIf { it != province }.orEmpty(), district, streetAddress)
        .map(String::trim)
        .filter(String::isNotEmpty)
        .joinToString("")
    // Returns the joined text, which is empty when no part is known and a coordinate is missing.
    if (text.isNotEmpty() || latitude == null || longitude == null) return text
    // Locale.US keeps a dot as the decimal separator on every device. Example: 35.8617 and
    // 104.1954 give "35.861700,104.195400".
    return String.format(java.util.Locale.US, "%.6f,%.6f", latitude, longitude)
}
