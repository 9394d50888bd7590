/*
 * Plays a quick pop that grows to 1.15 within 80 ms.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

suspend fun playScalePulse(scaleAnim: Animatable<Float, AnimationVector1D>) {
    scaleAnim.animateTo(1.15f, tween(80))
    // The low damping lets the spring overshoot 1 and wobble before it settles.
    scaleAnim.animateTo(1f, spring(stiffness = 400f, dampingRatio = 0.3f))
}
