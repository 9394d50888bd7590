package com.caldaria.merchant.ui.screens.delivery

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class DeliveryBatchPickImageAction(
    private val pickImageLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showPhotoUploadState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Hides the upload chooser before the picker opens; the picker returns a list of image
        // Uris.
        showPhotoUploadState.setShowPhotoUpload(false)
        pickImageLauncher.launch("image/*")
    }
}
