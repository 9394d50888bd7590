/*
 * Removes the first photo equal to the given one from the shared list, unless a save is in
 * progress.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class RemovePhotoHandler(
    private val saving: MutableState<Boolean>,
    private val images: MutableState<List<PendingServicePhoto>>
) : (PendingServicePhoto) -> Unit {
    override fun invoke(photo: PendingServicePhoto) {
        // Calls made during a save change nothing.
        if (!saving.value) {
            images.value = images.value - photo
        }
    }
}
