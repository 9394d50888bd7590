/*
 * Plays one pulse on the animatable: a quick 100 ms grow to 1.3 times its size, then an
 * underdamped spring back to 1.0.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

private suspend fun pulseScale(scaleAnim: Animatable<Float, AnimationVector1D>) {
    scaleAnim.animateTo(1.3f, animationSpec = tween(100))
    // animateTo suspends until it ends, so the spring starts only after the grow has finished.
    scaleAnim.animateTo(
        1.0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 300f)
    )
}
