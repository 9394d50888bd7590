/*
 * Closes the photo-upload choice when invoked, then opens the camera on a fresh image URI if
 * camera permission is already held. Without permission it sets the shared pending flag and asks
 * for the CAMERA permission, so the launch happens later, from whatever handles that permission
 * result.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.Manifest
import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class DeliveryBatchCameraAction(
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val context: Context,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showPhotoUploadState: MutableState<Boolean>,
    private val hasCameraPermissionState: MutableState<Boolean>,
    private val currentPhotoUriState: MutableState<Uri?>,
    private val pendingCameraActionState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPhotoUploadState.setShowPhotoUpload(false)
        if (hasCameraPermissionState.getHasCameraPermission()) {
            val newPhotoUri = createTempImageUri(context)
            // The new URI goes into shared state before the launch, and a null URI is stored as
            // well, replacing any earlier value.
            currentPhotoUriState.setCurrentPhotoUri(newPhotoUri)
            // The camera needs a non-null target URI, so a failed URI creation shows a short toast
            // and does not launch.
            if (newPhotoUri != null) {
                cameraLauncher.launch(newPhotoUri)
            } else {
                Toast.makeText(context, appString(R.string.auto_l10n_5fc3e335b8fb), Toast.LENGTH_SHORT).show()
            }
        } else {
            // Remember the request so the camera opens once permission is granted
            pendingCameraActionState.setPendingCameraAction(true)
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
