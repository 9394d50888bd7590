/*
 * Builds the content transform for a string-keyed animated content change: the new value fades in
 * while sliding up from below, and the old value fades out at the same time.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith

private object BusinessOverviewTransition : (AnimatedContentTransitionScope<String>) -> ContentTransform {
    override fun invoke(
        scope: AnimatedContentTransitionScope<String>,
    ) = (
        fadeIn(tween(durationMillis = 180, delayMillis = 0)) +
            slideInVertically(
                animationSpec = tween(
                    durationMillis = 180,
                    delayMillis = 0,
                    easing = FastOutSlowInEasing,
                ),
                initialOffsetY = DivideByThree,
            )
        ) togetherWith fadeOut(tween(durationMillis = 120, delayMillis = 0))
}
