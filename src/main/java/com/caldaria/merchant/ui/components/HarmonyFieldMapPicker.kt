/*
 * Shows a full-screen popup for choosing a location, either on a map page loaded in a WebView or
 * as an address list. The composable keeps the selection in remembered state holders, which it
 * shares with the geocoder listener and the content composable, so changes made by any of them are
 * seen by the others. It reverse-geocodes the initial point once. If the web map has not reported
 * ready within eight seconds, it switches to list mode. harmonyMapHtml builds the map page, which
 * reports through a JavaScript bridge named HejiMap and defines hejiMoveTo, the function
 * moveWebMap calls.
 */
package com.caldaria.merchant.ui.components

import android.os.Build
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The internal modifier makes these colours visible only within this module.
 */
internal val HarmonyGreen = Color(0xFF11A79D)
internal val HarmonyDeep = Color(0xFF075B57)
internal val HarmonyInk = Color(0xFF163D3A)
internal val HarmonyLine = Color(0xFFD8EBE6)
internal val HarmonySub = Color(0xFF72807B)

/**
 * Returns true when any Build field, or the OS brand read by reflection, contains "harmony" or
 * "huawei" in any letter case. On devices without that vendor class, the reflection throws,
 * runCatching turns this into an empty hint, and only the Build fields decide. For example,
 * MANUFACTURER "HUAWEI" is lowercased to "huawei", so the result is true.
 */
fun shouldUseHarmonyMapCompatibility(): Boolean {
    val brandHint = runCatching {
        val buildEx = Class.forName("com.huawei.system.BuildEx")
        val osBrand = buildEx.getMethod("getOsBrand").invoke(null)?.toString().orEmpty()
        osBrand
    }.getOrDefault("")
    // Joining all five values with spaces and lowercasing them once lets two substring checks
    // cover every field.
    return listOf(Build.MANUFACTURER, Build.BRAND, Build.DISPLAY, Build.FINGERPRINT, brandHint)
        .joinToString(" ")
        .lowercase()
        .let { it.contains("harmony") || it.contains("huawei") }
}

@Composable
fun HarmonyFieldMapPicker(
    initialLatitude: Double?,
    initialLongitude: Double?,
    initialAddress: String,
    onDismiss: () -> Unit,
    onConfirm: (String, Double?, Double?) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on both coordinates, so it is recomputed when either one changes. If either coordinate
    // is null, a fixed point is used and the given one is ignored.
    val initialPoint = remember(initialLatitude, initialLongitude) {
        if (initialLatitude != null && initialLongitude != null) LatLng(initialLatitude, initialLongitude)
        else LatLng(35.8617, 104.1954)
    }
    val webApiKey = remember { "YOUR_BAIDU_MAP_AK".trim() }
    // The trimmed key alone sets the starting mode: LIST if the key is blank, WEB otherwise.
    val mode = remember { mutableStateOf(if (webApiKey.isBlank()) HarmonyMapMode.LIST else HarmonyMapMode.WEB) }
    val webReady = remember { mutableStateOf(false) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    val selectedPoint = remember { mutableStateOf(initialPoint) }
    val selectedAddress = remember { mutableStateOf(initialAddress) }
    val currentCity = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val candidates = remember { mutableStateOf(emptyList<HarmonyAddressCandidate>()) }
    val isResolvingAddress = remember { mutableStateOf(false) }
    val explicitSelectionLabel = remember { mutableStateOf<String?>(null) }
    val geoCoder = remember { GeoCoder.newInstance() }

    DisposableEffect(geoCoder) {
        // The listener holds the state holders, so it reads the latest state at callback time,
        // not the values from when it was registered.
        geoCoder.setOnGetGeoCodeResultListener(
            HarmonyGeoCoderListener(
                explicitSelectionState = explicitSelectionLabel,
                selectedPointState = selectedPoint,
                webViewState = webView,
                geoCoder = geoCoder,
                resolvingState = isResolvingAddress,
                currentCityState = currentCity,
                selectedAddressState = selectedAddress,
                candidatesState = candidates,
            ),
        )
        // Because geoCoder is remembered, this effect runs once, and the geocoder is destroyed
        // only when the picker leaves composition.
        onDispose { geoCoder.destroy() }
    }
    // Keyed on Unit, so it runs once. It geocodes initialPoint and not selectedPoint, and it does
    // not run again if the initial coordinates change later.
    LaunchedEffect(Unit) {
        delay(80)
        reverseGeocode(geoCoder, isResolvingAddress, initialPoint)
    }
    // Fall back to the address list when the web map has not become ready in time.
    LaunchedEffect(mode.value, webReady.value) {
        if (mode.value == HarmonyMapMode.WEB && !webReady.value) {
            delay(8_000)
            if (!webReady.value) mode.value = HarmonyMapMode.LIST
        }
    }

    // Taps outside the popup do not dismiss it, so only back or an explicit onDismiss closes it.
    // Focusable lets back presses and the keyboard reach the popup, and turning off clipping lets
    // it cover the whole screen.
    Popup(
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            clippingEnabled = false,
        ),
    ) {
        // The inset paddings keep the content clear of the status bar, the navigation bar and the
        // on-screen keyboard.
        Surface(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding(), color = Color(0xFFF5FAF8)) {
            HarmonyFieldMapPickerContent(
                mode = mode,
                context = context,
                browserAk = webApiKey,
                initialPoint = initialPoint,
                initialLatitude = initialLatitude,
                query = query,
                webReady = webReady,
                selectedAddress = selectedAddress,
                selectedPoint = selectedPoint,
                explicitSelection = explicitSelectionLabel,
                geoCoder = geoCoder,
                webView = webView,
                candidates = candidates,
                currentCity = currentCity,
                resolving = isResolvingAddress,
                onDismiss = onDismiss,
                onConfirm = onConfirm,
            )
        }
    }
    // Keyed on the WebView instance. When the view is replaced or the picker leaves composition,
    // the old view stops loading, loses its HejiMap bridge and is destroyed. The holder is cleared
    // only if it still points at that same view, so a newer view is never wiped.
    DisposableEffect(webView.value) {
        val view = webView.value
        onDispose { view?.apply { stopLoading(); removeJavascriptInterface("HejiMap"); destroy() }; if (webView.value === view) webView.value = null }
    }
}

/**
 * On the JVM, the extension compiles to a static moveWebMap(WebView, LatLng), the same signature
 * as the top-level function, so it needs a different JVM name.
 */
@JvmName("moveWebMapOn")
internal fun WebView.moveWebMap(latLng: LatLng) = moveWebMap(this, latLng)

internal fun moveWebMap(webView: WebView?, latLng: LatLng) {
    // Arguments are passed longitude first, to match hejiMoveTo(lng, lat). The window.hejiMoveTo
    // guard makes the call do nothing before the map has initialised, and a null view skips the
    // call entirely.
    webView?.evaluateJavascript("window.hejiMoveTo && window.hejiMoveTo(${latLng.longitude},${latLng.latitude});", null)
}

/**
 * Values are interpolated into the page. The key goes through JSONObject.quote to become a JS
 * string literal, then through encodeURIComponent. Zoom is 18 with a precise location, otherwise
 * 5. The pin is a centred overlay that ignores pointer events, so the map centre is the selection.
 * Each moveend restarts a 180 ms timer, then reverse-geocodes the centre and calls
 * HejiMap.pointChanged(lat, lng, address), with an empty address when none is found. Load errors
 * and init exceptions go to HejiMap.failed, and ready() is followed by one initial report.
 */
internal fun harmonyMapHtml(apiKey: String, latitude: Double, longitude: Double, hasPreciseLocation: Boolean): String = """
        <!doctype html>
        <html>
        <head>
          <meta charset="utf-8"/>
          <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no"/>
          <style>
            html,body,#map{width:100%;height:100%;margin:0;overflow:hidden;background:#edf4f1}
            #pin{position:absolute;left:50%;top:50%;width:28px;height:28px;margin:-28px 0 0 -14px;
              border-radius:50% 50% 50% 0;background:#11a79d;transform:rotate(-45deg);
              box-shadow:0 3px 10px rgba(0,0,0,.25);z-index:9;pointer-events:none}
            #pin:after{content:'';position:absolute;width:10px;height:10px;left:9px;top:9px;
              background:#fff;border-radius:50%}
          </style>
        </head>
        <body>
          <div id="map"></div><div id="pin"></div>
          <script>
            (function(){
              var script=document.createElement('script');
              script.src='https://api.map.baidu.com/api?v=1.0&type=webgl&ak='+encodeURIComponent(${JSONObject.quote(apiKey)})+'&callback=hejiInit';
              script.onerror=function(){ HejiMap.failed('jsapi-load-failed'); };
              document.head.appendChild(script);
              window.hejiInit=function(){
                try{
                  var map=new BMapGL.Map('map');
                  var point=new BMapGL.Point($longitude,$latitude);
                  map.centerAndZoom(point,${if (hasPreciseLocation) 18 else 5});
                  map.setMapType(BMAP_SATELLITE_MAP);
                  map.enableScrollWheelZoom(true);
                  var coder=new BMapGL.Geocoder();
                  var timer=0;
                  function report(){
                    clearTimeout(timer);
                    timer=setTimeout(function(){
                      var center=map.getCenter();
                      coder.getLocation(center,function(result){
                        var address=result&&result.address?result.address:'';
                        HejiMap.pointChanged(center.lat,center.lng,address);
                      });
                    },180);
                  }
                  map.addEventListener('moveend',report);
                  window.hejiMoveTo=function(lng,lat){
                    map.panTo(new BMapGL.Point(lng,lat));
                  };
                  HejiMap.ready();
                  report();
                }catch(e){ HejiMap.failed(String(e)); }
              };
            })();
          </script>
        </body>
        </html>
    """.trimIndent()
