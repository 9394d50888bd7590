/*
 * Turns the window's fold state into a FoldableLayoutInfo for Compose. rememberFoldableLayoutInfo
 * finds the Activity behind the context and collects WindowInfoTracker's layout stream for it. It
 * takes the first folding feature, maps it through resolveFoldPosture and converts its pixel
 * bounds to dp. With no Activity or no folding feature it returns the default, non-foldable info.
 */
@file:JvmName("FoldableLayoutInfoKt")

package com.caldaria.merchant.ui.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo

/**
 * A vertical hinge counts as book when it is separating or half-opened, and a horizontal hinge
 * counts as tabletop only when half-opened. For example, a horizontal, separating, fully flat fold
 * gives NORMAL.
 */
fun resolveFoldPosture(
    isVertical: Boolean,
    isSeparating: Boolean,
    isHalfOpened: Boolean
): FoldPosture = when {
    isVertical && (isSeparating || isHalfOpened) -> FoldPosture.BOOK
    !isVertical && isHalfOpened -> FoldPosture.TABLETOP
    else -> FoldPosture.NORMAL
}

@Composable
fun rememberFoldableLayoutInfo(): FoldableLayoutInfo {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }

    // Without an Activity there is no window to track, so the defaults are returned before any
    // layout state is collected.
    if (activity == null) {
        return FoldableLayoutInfo()
    }

    val windowInfoTracker = remember(activity) { WindowInfoTracker.getOrCreate(activity) }
    // Starts from an empty feature list, so the first frame reads as non-foldable until the
    // tracker emits.
    val windowLayoutInfo by windowInfoTracker.windowLayoutInfo(activity)
        .collectAsState(initial = WindowLayoutInfo(displayFeatures = emptyList()))
    val density = LocalDensity.current

    // Also keyed on density, because the dp bounds depend on it.
    return remember(windowLayoutInfo, density.density) {
        val foldingFeature = windowLayoutInfo.displayFeatures
            .filterIsInstance<FoldingFeature>()
            .firstOrNull()
            ?: return@remember FoldableLayoutInfo()

        val isVertical = foldingFeature.orientation == FoldingFeature.Orientation.VERTICAL
        val isHalfOpened = foldingFeature.state == FoldingFeature.State.HALF_OPENED
        val posture = resolveFoldPosture(
            isVertical = isVertical,
            isSeparating = foldingFeature.isSeparating,
            isHalfOpened = isHalfOpened
        )
        val bounds = foldingFeature.bounds

        FoldableLayoutInfo(
            isFoldable = true,
            isSeparating = foldingFeature.isSeparating,
            isVertical = isVertical,
            posture = posture,
            bounds = FoldBounds(
                left = with(density) { bounds.left.toDp() },
                top = with(density) { bounds.top.toDp() },
                right = with(density) { bounds.right.toDp() },
                bottom = with(density) { bounds.bottom.toDp() }
            )
        )
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity appears, and returns null when the chain ends at
 * a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current: Context = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
