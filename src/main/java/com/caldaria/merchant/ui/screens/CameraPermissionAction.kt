/*
 * Checks the camera permission each time it is invoked, not when built, so a permission granted
 * later is honoured on the next tap. With permission it calls openCamera with the camera launcher
 * and URI state. Without it, the camera is not opened and setShowCameraPurpose is called with true
 * on the purpose state.
 */
package com.caldaria.merchant.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

private class CameraPermissionAction(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraUriState: MutableState<Uri?>,
    private val showCameraPurposeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera(context, cameraLauncher, cameraUriState)
        } else {
            setShowCameraPurpose(showCameraPurposeState, true)
        }
    }
}
