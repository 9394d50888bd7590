/*
 * Builds the picker's map WebView and wires it to shared Compose state. It loads generated HTML
 * and exposes a bridge object to the page, whose callbacks mark the map ready, switch to list mode
 * on failure, or handle a picked point. A main-frame load error also switches to list mode. The
 * finished view is stored in shared state, so geocoding results can move its map.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.graphics.Color
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder

internal class WebViewFactory(
    private val context: Context,
    private val browserAk: String,
    private val initialPoint: LatLng,
    private val initialLatitude: Double?,
    private val webReadyState: MutableState<Boolean>,
    private val modeState: MutableState<HarmonyMapMode>,
    private val selectedPointState: MutableState<LatLng>,
    private val explicitSelectionState: MutableState<String?>,
    private val selectedAddressState: MutableState<String>,
    private val geoCoder: GeoCoder,
    private val resolvingState: MutableState<Boolean>,
    private val webViewState: MutableState<WebView?>
) : (Context) -> WebView {
    /**
     * The Context argument is unused, and the view is built from the constructor's context
     * instead.
     */
    override fun invoke(it: Context): WebView {
        return WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadsImagesAutomatically = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            setBackgroundColor(Color.rgb(237, 244, 241))
            addJavascriptInterface(HejiMapBridge(
                onReady = WebReadyAction(webReadyState),
                onFailure = SwitchToListMode(modeState),
                onPointChanged = PointPickedHandler(
                    selectedPointState,
                    explicitSelectionState,
                    selectedAddressState,
                    geoCoder,
                    resolvingState
                )
            ), "HejiMap")
            webViewClient = WebViewErrorClient(
                modeState
            )
            // The page gets the key and the start point, and hasPreciseLocation is true only when
            // an initial latitude was supplied.
            loadDataWithBaseURL(
                "https://field-map.example/",
                harmonyMapHtml(
                    apiKey = browserAk,
                    latitude = initialPoint.latitude,
                    longitude = initialPoint.longitude,
                    hasPreciseLocation = initialLatitude != null
                ),
                "text/html",
                "UTF-8",
                null
            )
            webViewState.value = this
        }
    }
}
