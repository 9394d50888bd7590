/*
 * Builds the transition AnimatedContent plays when the shown Double changes. The new value fades
 * in over 220 ms while sliding up from half its height. The old value fades out over 120 ms while
 * sliding up by a quarter of its height. The outgoing value is gone well before the incoming one
 * settles.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

internal object CreateOrderDialogContentTransform :
    (AnimatedContentTransitionScope<Double>) -> ContentTransform {
    override fun invoke(transition: AnimatedContentTransitionScope<Double>): ContentTransform =
        (
            fadeIn(tween(220), initialAlpha = 0f) +
                slideInVertically(
                    tween(220, easing = LinearOutSlowInEasing),
                    initialOffsetY = CreateOrderDialogSlideInOffset
                )
            ) togetherWith
            (
                fadeOut(tween(120), targetAlpha = 0f) +
                    slideOutVertically(
                        tween(120, easing = FastOutSlowInEasing),
                        targetOffsetY = CreateOrderDialogSlideOutOffset
                    )
                )
}
