/*
 * Builds the transform that AnimatedContent runs when its String target changes. The outgoing
 * content fades out in 150 ms and slides out in 180 ms, while the incoming content fades in over
 * 220 ms and slides over 260 ms, so the old content clears well before the new one settles.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Content transition for AnimatedContent swaps: the incoming and outgoing content
 * crossfade while sliding horizontally.
 */
object ContentTransition : (AnimatedContentTransitionScope<String>) -> ContentTransform {
    /**
     * Each offset lambda gets the full content width and passes it to initialOffset or
     * targetOffset with the scope as receiver, so those functions decide the slide direction and
     * distance.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<String>): ContentTransform =
        (fadeIn(animationSpec = tween(durationMillis = 220, easing = LinearOutSlowInEasing)) +
            slideInHorizontally(
                animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing),
                initialOffsetX = { width -> with(scope) { initialOffset(width) } }
            )
        ) togetherWith
            (fadeOut(animationSpec = tween(durationMillis = 150, easing = FastOutSlowInEasing)) +
                slideOutHorizontally(
                    animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
                    targetOffsetX = { width -> with(scope) { targetOffset(width) } }
                ))
}
