/*
 * Handles pinch zoom and pan for one gesture. After the first down, even an already consumed one,
 * it reads events until every pointer is up, and only events with two or more pressed pointers
 * change state.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

internal suspend fun PointerInputScope.zoomAndPan(
    scale: androidx.compose.runtime.MutableState<Float>,
    offsetX: androidx.compose.runtime.MutableState<Float>,
    offsetY: androidx.compose.runtime.MutableState<Float>
) {
    awaitPointerEventScope {
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            val pointerCount = event.changes.count { it.pressed }

            if (pointerCount >= 2) {
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()

                // Scale is clamped to 1..4, so 3.5 times a zoom of 1.3 gives 4.55 and is stored as
                // 4.
                setScale(scale, (readScale(scale) * zoom).coerceIn(1f, 4f))

                // At or below 1.02 the offsets are zeroed, so the image recentres instead of
                // keeping a pan.
                if (readScale(scale) > 1.02f) {
                    setOffsetX(offsetX, readOffsetX(offsetX) + pan.x)
                    setOffsetY(offsetY, readOffsetY(offsetY) + pan.y)
                } else {
                    setOffsetX(offsetX, 0f)
                    setOffsetY(offsetY, 0f)
                }

                // Only moved changes are consumed, which marks this pinch as handled for later
                // handlers; single-finger moves stay unconsumed.
                event.changes.forEach { change ->
                    if (change.positionChanged()) {
                        change.consume()
                    }
                }
            }
        } while (event.changes.any { it.pressed })
    }
}
