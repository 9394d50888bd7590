package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

private suspend fun Animatable<Float, AnimationVector1D>.animateShakeOffset(
    quantity: Int,
    lastQuantity: MutableState<Int>
) {
    // Shake right when the quantity grew, left when it shrank, then spring back
    val direction = if (quantity > lastQuantity.value) 1f else -1f
    val intensity = 8f
    // Equal quantities also shake left. A 50 ms push to ±8 is followed by a low-damping spring
    // that overshoots zero before settling.
    animateTo(direction * intensity, tween(50))
    animateTo(0f, spring(dampingRatio = 0.3f, stiffness = 500f))
}
