package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class ReceiptGalleryOptionAction(
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showImageSourceDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showImageSourceDialog.value = false
        galleryLauncher.launch("image/*")
    }
}
