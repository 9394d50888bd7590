/*
 * Builds the transition for stage changes. New content slides in horizontally by half its width
 * and fades in, while old content slides out the opposite way and fades out. Direction depends
 * only on the target stage: moving to AFTER counts as forward.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

internal object StageTransform : (AnimatedContentTransitionScope<CompareStage>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<CompareStage>): ContentTransform {
        val forwardChange = scope.targetState == CompareStage.AFTER
        return with(scope) {
            (slideInHorizontally(
                animationSpec = tween(durationMillis = 360),
                initialOffsetX = SlideInOffset(forwardChange)
            ) + fadeIn(animationSpec = tween(durationMillis = 260)) togetherWith
                slideOutHorizontally(
                    animationSpec = tween(durationMillis = 360),
                    targetOffsetX = SlideOutOffset(forwardChange)
                ) + fadeOut(animationSpec = tween(durationMillis = 220))) using
                // Clipping keeps the sliding content inside the container during the 360 ms slide.
                // The fades finish earlier, at 260 ms in and 220 ms out.
                SizeTransform(clip = true)
        }
    }
}
