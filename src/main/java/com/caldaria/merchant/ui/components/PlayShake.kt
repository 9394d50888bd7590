/*
 * Kicks an offset 8 units in the direction of a quantity change, then springs it back to zero with
 * a lightly damped wobble.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

suspend fun playShake(
    shakeOffset: Animatable<Float, AnimationVector1D>,
    quantity: Int,
    lastQuantity: MutableState<Int>
) {
    // Only a strict increase gives +8. For example, 3 against 2 gives 8, while an equal or lower
    // value gives -8.
    val direction = if (quantity > lastQuantityOf(lastQuantity)) 8f else -8f
    shakeOffset.animateTo(direction, tween(50))
    shakeOffset.animateTo(0f, spring(stiffness = 500f, dampingRatio = 0.3f))
}
