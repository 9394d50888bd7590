/*
 * Previews one image by wrapping it in a one-item list and starting at index 0.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri

internal class PreviewFirstImageLambda(
    private val onPreviewImages: (List<Uri>, Int) -> Unit
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        onPreviewImages(listOf(uri), 0)
    }
}
