/*
 * On each tap, a zoomed image is reset to scale 1 with offsets and rotation cleared, while an
 * unzoomed one jumps to 2.5x.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.ui.geometry.Offset

internal class ZoomableImageTapToggle(
    private val scale: androidx.compose.runtime.MutableState<Float>,
    private val offsetX: androidx.compose.runtime.MutableState<Float>,
    private val offsetY: androidx.compose.runtime.MutableState<Float>,
    private val rotation: androidx.compose.runtime.MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The 1.05 margin treats scales near 1 as unzoomed, so a scale of 1.03 left by a pinch
        // zooms in rather than resetting.
        if (readScale(scale) > 1.05f) {
            setScale(scale, 1f)
            setOffsetX(offsetX, 0f)
            setOffsetY(offsetY, 0f)
            setRotation(rotation, 0f)
        } else {
            setScale(scale, 2.5f)
        }
    }
}
