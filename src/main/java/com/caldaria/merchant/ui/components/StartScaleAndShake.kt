/*
 * Runs the pulse and shake animations as two sibling coroutines in the receiver scope, so
 * cancelling the scope stops both.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the scale pulse and the shake animation concurrently.
 */
fun CoroutineScope.startScaleAndShake(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    shakeOffset: Animatable<Float, AnimationVector1D>,
    quantity: Int,
    lastQuantity: MutableState<Int>
): Job {
    launch { playScalePulse(scaleAnim) }
    // Only the shake job is returned, so cancelling it leaves the pulse running.
    return launch { playShake(shakeOffset, quantity, lastQuantity) }
}
