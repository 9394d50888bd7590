/*
 * Hides the camera-purpose explanation and then asks the system for camera permission; the
 * launcher's registered callback receives the Boolean grant result.
 */
package com.caldaria.merchant.ui.screens

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import kotlin.Unit

internal class OpenCameraPermissionAction(
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showCameraPurpose: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCameraPurpose.value = false
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
