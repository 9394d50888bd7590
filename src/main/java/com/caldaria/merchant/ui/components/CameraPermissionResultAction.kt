/*
 * Handles the result of preparing a photo Uri: a non-null Uri is stored in shared state and handed
 * to the camera launcher, while null shows a short toast.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class CameraPermissionResultAction(
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val context: Context,
    private val temporaryPhotoUri: MutableState<Uri?>
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            // The launcher's result is only a Boolean, so the Uri is kept here for reading
            // afterwards.
            temporaryPhotoUri.value = uri
            cameraLauncher.launch(uri)
        } else {
            Toast.makeText(context, appString(R.string.auto_l10n_8a93cf305572), Toast.LENGTH_SHORT).show()
        }
    }
}
