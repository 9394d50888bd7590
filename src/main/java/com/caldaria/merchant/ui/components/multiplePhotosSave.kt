/*
 * Saves each picked Uri to permanent storage and appends the resulting strings to the caller's
 * newPhotos list. It then hands off to multiplePhotosAdded on the main dispatcher.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun multiplePhotosSave(
    photosToProcess: List<Uri>,
    newPhotos: MutableList<String>,
    context: Context,
    onPhotosAdded: (List<String>) -> Unit,
    isLoading: MutableState<Boolean>
) {
    // Photos that fail to save are logged and skipped
    val savedPhotos = photosToProcess.mapNotNull { uri ->
        try {
            // A null from the saver is also dropped by mapNotNull. For example, three Uris where
            // one throws add two entries.
            FileUtils.saveDeliveryProofToPermanentStorage(context, uri)?.toString()
        } catch (e: Exception) {
            Log.e("DeliveryPhotoPicker", "保存图片失败: ${e.message}", e)
            null
        }
    }
    newPhotos.addAll(savedPhotos)

    withContext(Dispatchers.Main) {
        multiplePhotosAdded(newPhotos, onPhotosAdded, context, isLoading)
    }
}
