/*
 * A zero-argument callback for the camera option of the image-source dialog. Invoking it hides the
 * dialog, then passes the context, both launchers and the cameraUri state to openCamera.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class ReceiptCameraOptionAction(
    private val showImageSourceDialog: MutableState<Boolean>,
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraUri: MutableState<Uri?>
) : Function0<Unit> {
    override fun invoke() {
        // The flag is already false even if openCamera throws afterwards.
        showImageSourceDialog.value = false
        openCamera(context, cameraPermissionLauncher, cameraLauncher, cameraUri)
    }
}
