/*
 * Applies the same uniform scaling to vector tab icons; the state is read at draw time, so scale
 * changes skip recomposition.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class IconScaleGraphicsLayerFallback(
    private val iconScale: State<Float>,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = iconScale.value
        graphicsLayer.scaleY = iconScale.value
    }
}
