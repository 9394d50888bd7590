/*
 * Removes one image from the shared selection by assigning a new list without that URI.
 */
package com.caldaria.merchant.ui.screens.settings

import android.net.Uri

import androidx.compose.runtime.MutableState


internal class RemoveImageAction(
    private val uri: Uri,
    private val selectedImagesState: MutableState<List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // Kotlin's list minus removes only the first matching entry. If the URI is absent, the
        // list keeps the same contents.
        selectedImagesState.value = selectedImagesState.value - uri
    }
}
