/*
 * Destroys the wrapped geocoder when the Compose disposable effect that returned it leaves
 * composition.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.baidu.mapapi.search.geocode.GeoCoder

internal class GeoCoderDisposable(private val geoCoder: GeoCoder) : DisposableEffectResult {
    override fun dispose() = geoCoder.destroy()
}
