/*
 * Handles a tap on a thumbnail: stores the photo's position in photos, shows the image viewer and
 * reports that position.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class SelectPhotoAction(
    private val photos: List<DeliveryPhoto>,
    private val photo: DeliveryPhoto,
    private val onPhotoClicked: (Int) -> Unit,
    private val selectedPhotoIndex: MutableState<Int>,
    private val showImageViewer: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // indexOf matches by equality and returns -1 when the photo is not in photos.
        selectedPhotoIndex.value = photos.indexOf(photo)
        showImageViewer.value = true
        onPhotoClicked(selectedPhotoIndex.value)
    }
}
