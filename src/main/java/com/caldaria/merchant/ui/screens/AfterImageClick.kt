/*
 * Click handler that opens the image viewer on the last compare image, and only when the case has
 * an after image.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.AgriServiceCase

private class AfterImageClick(
    private val serviceCase: AgriServiceCase,
    private val onImageClick: (List<String>, Int) -> Unit,
    private val compareImages: List<String>
) : () -> Unit {
    override fun invoke() {
        if (serviceCase.afterImage != null) {
            // lastIndex selects the final entry; for two images it is index 1.
            onImageClick(compareImages, compareImages.lastIndex)
        }
    }
}
