/*
 * Falls back to list mode when the WebView reports a load error.
 */
package com.caldaria.merchant.ui.components

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class WebViewErrorClient(private val modeState: MutableState<HarmonyMapMode>) : WebViewClient() {
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only main-frame failures count, so a failed image or script leaves the mode unchanged.
        if (request?.isForMainFrame == true) {
            modeState.value = HarmonyMapMode.LIST
        }
    }
}
