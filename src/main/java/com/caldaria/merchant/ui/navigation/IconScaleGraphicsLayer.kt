/*
 * Copies one float state into both scale axes of a graphics layer; reading it inside the layer
 * block redraws without recomposing.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class IconScaleGraphicsLayer(
    private val iconScale: State<Float>,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = iconScale.value
        graphicsLayer.scaleY = iconScale.value
    }
}
