/*
 * Copies a picked image into app storage, then assigns a rebuilt photo list in one step so
 * observers of the state see a single update.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.repository.AgriServiceMediaStore

private suspend fun importAndAddPhoto(
    context: Context,
    photo: PendingServicePhoto,
    imagesDelegate: MutableState<List<PendingServicePhoto>>
) {
        // If the import returns null, the photo keeps its picked URI.
        val localUri = AgriServiceMediaStore.importImage(context, Uri.parse(photo.localUri)) ?: photo.localUri
        // One entry per local URI, at most six photos
        val nextImages = (imagesDelegate.value + photo.copy(localUri = localUri))
            .distinctBy { it.localUri }
            .take(6)
        imagesDelegate.value = nextImages
    }
