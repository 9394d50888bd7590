/*
 * Builds the transition for an animated string value: the new string fades in and slides up while
 * the old one fades out at the same time.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal object StatCardTransition : (AnimatedContentTransitionScope<String>) -> ContentTransform {
    /**
     * StatCardSlideGroup receives the full height, so 60 px content starts 20 px below; the 120 ms
     * exit ends before the 180 ms entry.
     */
    override fun invoke(transitionScope: AnimatedContentTransitionScope<String>): ContentTransform =
        (fadeIn(
            animationSpec = tween(durationMillis = 180),
            initialAlpha = 0f
        ) + slideInVertically(
            animationSpec = tween(
                durationMillis = 180,
                easing = FastOutSlowInEasing
            ),
            initialOffsetY = StatCardSlideGroup
        )) togetherWith fadeOut(
            animationSpec = tween(durationMillis = 120),
            targetAlpha = 0f
        )
}
