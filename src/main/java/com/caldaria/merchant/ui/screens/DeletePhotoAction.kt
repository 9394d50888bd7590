/*
 * Deletes a photo's stored image, then marks its entry as deleted in the shared photo list instead
 * of removing it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.repository.AgriServiceMediaStore

private class DeletePhotoAction(
    private val photo: AgriServicePhoto,
    private val allPhotos: MutableState<List<AgriServicePhoto>>
) : () -> Unit {
    override fun invoke() {
        AgriServiceMediaStore.delete(photo.localUri ?: "")
        // A fresh list is assigned so the state changes, and only entries sharing the photo's id
        // are flagged.
        allPhotos.value = allPhotos.value.map {
            if (it.id == photo.id) it.copy(isDeleted = true) else it
        }
    }
}
