/*
 * Binds a photo list and index to an open callback as a no-argument click handler.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.AgriServicePhoto

internal class OpenPhotoAction(
    private val photos: List<AgriServicePhoto>,
    private val onImageClick: (List<AgriServicePhoto>, Int) -> Unit,
    private val actualIndex: Int
) : () -> Unit {
    override fun invoke() {
        // An empty list reports nothing.
        if (photos.isNotEmpty()) {
            onImageClick(photos, actualIndex)
        }
    }
}
