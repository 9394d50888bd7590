/*
 * Copies two animated values into a graphics layer: the shake offset moves the content sideways,
 * and one scale value resizes both axes evenly.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

private fun GraphicsLayerScope.applyShakeLayer(
    shakeOffset: Animatable<Float, AnimationVector1D>,
    scaleAnim: Animatable<Float, AnimationVector1D>
) {
    translationX = shakeOffset.value
    scaleX = scaleAnim.value
    scaleY = scaleAnim.value
}
