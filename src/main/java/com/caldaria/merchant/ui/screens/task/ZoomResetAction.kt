/*
 * Double-tap handler that toggles zoom: a scale above 1 snaps back to 1, otherwise it jumps to
 * 2.5. Both cases recenter the offsets.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

private class ZoomResetAction(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) : (Offset) -> Unit {

    override fun invoke(doubleTapOffset: Offset) {
        scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
    }
}
