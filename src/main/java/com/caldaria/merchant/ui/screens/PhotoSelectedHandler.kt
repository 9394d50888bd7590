/*
 * Imports a selected photo in a coroutine on the given scope, then appends it to the shared photo
 * list, records its capture time and clears any upload error.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.repository.AgriServiceMediaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class PhotoSelectedHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val images: MutableState<List<PendingServicePhoto>>,
    private val photoTakenAt: MutableLongState,
    private val uploadError: MutableState<String?>
) : (PendingServicePhoto) -> Unit {
    override fun invoke(photo: PendingServicePhoto) {
        scope.launch {
            // Falls back to the original URI when the image could not be imported
            val localUri = AgriServiceMediaStore.importImage(
                context,
                Uri.parse(photo.localUri)
            ) ?: photo.localUri
            // Keeps at most the six most recent photos, one per URI
            val result = images.value
                .plus(photo.copy(localUri = localUri))
                .distinctBy { it.localUri }
                .takeLast(6)
            // distinctBy keeps the earliest entry for a URI, so re-adding a URI already held drops
            // the new copy; with six held and a new URI, takeLast drops the oldest.
            images.value = result
            // This is set even when the photo was dropped as a duplicate.
            photoTakenAt.longValue = photo.capturedAt
            uploadError.value = null
        }
    }
}
