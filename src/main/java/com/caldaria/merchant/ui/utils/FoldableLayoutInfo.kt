/*
 * Describes the current fold, defaulting to a flat, non-foldable device with empty bounds. Getters
 * derive book or tabletop mode from the posture and hinge size from the bounds.
 */
package com.caldaria.merchant.ui.utils

import androidx.compose.ui.unit.Dp

data class FoldableLayoutInfo(
    val isFoldable: Boolean = false,
    val posture: FoldPosture = FoldPosture.NORMAL,
    val isSeparating: Boolean = false,
    val isVertical: Boolean = false,
    val bounds: FoldBounds = FoldBounds()
) {
    val isBookMode: Boolean get() = posture == FoldPosture.BOOK
    val isTabletopMode: Boolean get() = posture == FoldPosture.TABLETOP
    val hingeWidth: Dp get() = bounds.width
    val hingeHeight: Dp get() = bounds.height
}
