/*
 * Receives calls from JavaScript in a WebView through @JavascriptInterface methods. Those calls
 * arrive off the main thread, so each method reposts its callback to the main looper. Null strings
 * from the page become empty strings.
 */
package com.caldaria.merchant.ui.components

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class HejiMapBridge(
    private val onReady: () -> Unit,
    private val onFailure: (String) -> Unit,
    private val onPointChanged: (Double, Double, String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns Handler.post's result: true when the callback was queued.
     */
    @JavascriptInterface
    fun ready(): Boolean = mainHandler.post(onReady)

    @JavascriptInterface
    fun failed(message: String?): Boolean = mainHandler.post { onFailure(message.orEmpty()) }

    @JavascriptInterface
    fun pointChanged(latitude: Double, longitude: Double, address: String?) {
        mainHandler.post { onPointChanged(latitude, longitude, address.orEmpty()) }
    }
}
