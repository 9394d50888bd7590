/*
 * Hands an already created MapView to the view factory and makes it clickable and focusable; the
 * context argument is not used.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import com.baidu.mapapi.map.MapView

private class MapViewFactory(
    private val mapView: MapView,
) : (Context) -> MapView {
    override fun invoke(context: Context): MapView {
        return mapView.apply {
            isClickable = true
            isFocusable = true
        }
    }
}
