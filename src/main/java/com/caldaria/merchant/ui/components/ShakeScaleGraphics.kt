/*
 * Graphics-layer block that applies the shake value as a horizontal translation and the pulse
 * value as a uniform scale on both axes. Because it reads both Animatable values inside the layer
 * block, it picks up their current values each time the layer is drawn.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

private class ShakeScaleGraphics
	(
private val shakeOffset: Animatable<Float, AnimationVector1D>,
	private val scaleAnim: Animatable<Float, AnimationVector1D>
) :
    (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationX = shakeOffset.value
        graphicsLayer.scaleX = scaleAnim.value
        graphicsLayer.scaleY = scaleAnim.value
    }
}
