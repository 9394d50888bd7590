/*
 * Runs when the zoomable image leaves composition: it saves the total rotation for the source
 * image, then returns zoom, pan and rotation state to their defaults.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.caldaria.merchant.utils.ReceiptImageOrientationHelper

internal class ZoomableImageDisposeResult(
    private val context: Context,
    private val sourceUri: Uri,
    private val rotationKey: String,
    private val latestPersistedRotation: State<Float>,
    private val latestRotation: State<Float>,
    private val scale: androidx.compose.runtime.MutableState<Float>,
    private val offsetX: androidx.compose.runtime.MutableState<Float>,
    private val offsetY: androidx.compose.runtime.MutableState<Float>,
    private val rotation: androidx.compose.runtime.MutableState<Float>
) : DisposableEffectResult {
    override fun dispose() {
        // The saved rotation is the persisted value plus the current rotation, with no wrapping
        // here, so 270 and 180 store 450.
        ReceiptImageOrientationHelper.saveManualRotation(
            context = context,
            sourceUri = sourceUri,
            rotation = readLatestPersistedRotation(latestPersistedRotation) +
                readLatestRotation(latestRotation),
            consumedAutoRotationKey = rotationKey
        )
        // Resetting only after the save leaves scale at 1 and offsets and rotation at 0 for the
        // next use.
        setScale(scale, 1f)
        setOffsetX(offsetX, 0f)
        setOffsetY(offsetY, 0f)
        setRotation(rotation, 0f)
        System.gc()
    }
}
