/*
 * Applies the current animated total scale equally to X and Y in a graphics layer, so the text
 * grows and shrinks around its centre without changing its layout size.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class CreateOrderDialogTotalScaleLayer(private val checkoutTotalScale: State<Float>) :
    (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = checkoutTotalScale.value
        layer.scaleY = checkoutTotalScale.value
    }
}
