/*
 * Copies a picked photo into permanent storage, then reports success or failure on the main
 * thread.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun savePickedPhoto(
    context: Context,
    uri: Uri,
    onPhotosAdded: (List<String>) -> Unit,
    isLoading: MutableState<Boolean>
) {
    try {
        val permanentUri = FileUtils.saveDeliveryProofToPermanentStorage(context, uri)
        // Both the success and the error callback run on Main, because they touch Compose state
        // such as isLoading.
        withContext(Dispatchers.Main) {
            singlePhotoAdded(permanentUri, onPhotosAdded, context, isLoading)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            singlePhotoError(context, e, isLoading)
        }
    }
}
