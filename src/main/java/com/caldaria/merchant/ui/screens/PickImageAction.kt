/*
 * Opens the system photo picker limited to images; the chosen URIs come back as a list through the
 * launcher's result callback.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

private fun PickImageAction(imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) {
    imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
