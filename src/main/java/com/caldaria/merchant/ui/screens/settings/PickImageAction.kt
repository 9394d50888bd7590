/*
 * Opens the picker through the given launcher, asking only for content whose MIME type is an
 * image.
 */
package com.caldaria.merchant.ui.screens.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher


internal class PickImageAction(
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        imagePickerLauncher.launch("image/*")
    }
}
