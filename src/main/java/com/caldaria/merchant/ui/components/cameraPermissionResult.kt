/*
 * Turns a prepared photo Uri or an error message into an action: it launches the camera for a Uri,
 * or shows a short toast for an error.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal fun cameraPermissionResult(
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    context: Context,
    temporaryPhotoUri: MutableState<Uri?>
): (Uri?, String?) -> Unit {
    return { uri, error ->
        if (uri != null) {
            // The Uri is stored before launch so cameraSave can read it back once capture returns.
            // If both arguments are null, nothing happens.
            setDeliveryPhotoUri(temporaryPhotoUri, uri)
            cameraLauncher.launch(uri)
        } else if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }
    }
}
