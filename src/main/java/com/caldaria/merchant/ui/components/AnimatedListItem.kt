/*
 * Wraps list content in entrance animations. When animateEntrance is false, each composable
 * renders the content in a plain Box. Otherwise the content starts hidden and is revealed after a
 * delay that grows with its index. All three share this gating, the delay and a 180 ms fade. They
 * differ only in the second enter effect: a small vertical slide, a small horizontal slide, or a
 * scale from 0.95.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.caldaria.merchant.ui.theme.hejiEaseOut
import kotlinx.coroutines.delay

/**
 * Animated list item with staggered entry animation.
 * Combines fade + slide from bottom with progressive delays.
 */
@Composable
fun AnimatedListItem(
    index: Int,
    modifier: Modifier = Modifier,
    animateEntrance: Boolean = false,
    content: @Composable () -> Unit
) {
    // Returning early skips remember and LaunchedEffect, so a non-animated item keeps no
    // visibility state and starts no coroutine.
    if (!animateEntrance) {
        Box(modifier = modifier) { content() }
        return
    }

    // Keyed on index, so a new index resets visible to false and replays the entrance.
    var visible by remember(index) { mutableStateOf(false) }

    LaunchedEffect(index) {
        // The stagger is capped at index 5. Index 2 waits 80 ms, while index 5 and every later
        // item waits 200 ms.
        delay((index.coerceAtMost(5) * 40L))
        visible = true
    }

    // initialOffsetY starts the content a sixteenth of its height below its resting place, so a
    // 160 px item rises 10 px.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(
            animationSpec = tween(durationMillis = 180, easing = hejiEaseOut)
        ) + slideInVertically(
            animationSpec = tween(durationMillis = 180, easing = hejiEaseOut),
            initialOffsetY = { fullHeight -> fullHeight / 16 }
        )
    ) {
        content()
    }
}

/**
 * Animated list item with slide from right + fade.
 */
@Composable
fun AnimatedHorizontalListItem(
    index: Int,
    modifier: Modifier = Modifier,
    animateEntrance: Boolean = false,
    content: @Composable () -> Unit
) {
    if (!animateEntrance) {
        Box(modifier = modifier) { content() }
        return
    }

    var visible by remember(index) { mutableStateOf(false) }

    LaunchedEffect(index) {
        // Uses the same capped stagger as the vertical variant, so items in mixed lists appear in
        // step.
        delay((index.coerceAtMost(5) * 40L))
        visible = true
    }

    // The positive offset makes the content slide in from the right by a sixteenth of its width.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(
            animationSpec = tween(durationMillis = 180, easing = hejiEaseOut)
        ) + slideInHorizontally(
            animationSpec = tween(durationMillis = 180, easing = hejiEaseOut),
            initialOffsetX = { fullWidth -> fullWidth / 16 }
        )
    ) {
        content()
    }
}

/**
 * Animated list item with scale effect.
 * Scales from 0.95 to 1.0 with fade.
 */
@Composable
fun AnimatedScaleIn(
    index: Int,
    modifier: Modifier = Modifier,
    animateEntrance: Boolean = false,
    content: @Composable () -> Unit
) {
    if (!animateEntrance) {
        Box(modifier = modifier) { content() }
        return
    }

    var visible by remember(index) { mutableStateOf(false) }

    LaunchedEffect(index) {
        delay((index.coerceAtMost(5) * 40L))
        visible = true
    }

    // The content grows from 95% of its size to full size while it fades in over the same 180 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(
            animationSpec = tween(durationMillis = 180, easing = hejiEaseOut)
        ) + scaleIn(
            animationSpec = tween(durationMillis = 180, easing = hejiEaseOut),
            initialScale = 0.95f
        )
    ) {
        content()
    }
}
