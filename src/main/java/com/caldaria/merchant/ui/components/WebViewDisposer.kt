/*
 * Tears down the shared WebView when its effect is disposed: removes the "HejiMap" JavaScript
 * bridge, stops loading, then destroys the view.
 */
package com.caldaria.merchant.ui.components

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDisposer(
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        webView.value?.removeJavascriptInterface("HejiMap")
        webView.value?.stopLoading()
        webView.value?.destroy()
    }
}
