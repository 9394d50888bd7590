/*
 * Starts an image picker on invoke; the picked Uri reaches the result callback registered with the
 * launcher.
 */
package com.caldaria.merchant.ui.components.product

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PesticideGalleryClick(
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        galleryLauncher.launch("image/*")
    }
}
