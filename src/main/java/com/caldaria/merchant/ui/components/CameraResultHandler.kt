/*
 * Takes the outcome of preparing a photo file. With a URI it remembers that URI and launches the
 * camera on it. Otherwise it shows any error message as a short toast, and does nothing if both
 * are null.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class CameraResultHandler(
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val context: Context,
    private val temporaryPhotoUri: MutableState<Uri?>,
) : (Uri?, String?) -> Unit {
    override fun invoke(
        photoUri: Uri?,
        error: String?,
    ) {
        if (photoUri != null) {
            // Stored before launching; handleCameraResult later sets it back to null once the
            // capture finishes.
            temporaryPhotoUri.value = photoUri
            cameraLauncher.launch(photoUri)
        } else if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }
    }
}
