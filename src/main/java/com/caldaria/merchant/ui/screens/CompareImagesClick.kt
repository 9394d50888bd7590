/*
 * Click handler that opens the image viewer at index 0, doing nothing when there are no compare
 * images.
 */
package com.caldaria.merchant.ui.screens

private class CompareImagesClick(
    private val compareImages: List<String>,
    private val onImageClick: (List<String>, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (compareImages.isNotEmpty()) {
            onImageClick(compareImages, 0)
        }
    }
}
