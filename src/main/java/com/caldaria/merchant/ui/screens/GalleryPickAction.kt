package com.caldaria.merchant.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

private class GalleryPickAction(
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The MIME filter limits the picker to images of any subtype.
        galleryLauncher.launch("image/*")
    }
}
