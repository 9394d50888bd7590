/*
 * Copies the captured photo held in temporaryPhotoUri to permanent storage. Success or failure is
 * then reported on Dispatchers.Main, so the UI callbacks and toasts always run on the main
 * dispatcher.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cameraSave(
    context: Context,
    temporaryPhotoUri: MutableState<Uri?>,
    onPhotosAdded: (List<String>) -> Unit,
    isLoading: MutableState<Boolean>
) {
    try {
        // A null stored Uri throws here and ends up in the catch below, just like any save
        // failure.
        val uri = getDeliveryPhotoUri(temporaryPhotoUri)!!
        val savedUri = FileUtils.saveDeliveryProofToPermanentStorage(context, uri)

        withContext(Dispatchers.Main) {
            handleCameraResult(savedUri, onPhotosAdded, context, isLoading, temporaryPhotoUri)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            cameraSaveError(context, e, isLoading, temporaryPhotoUri)
        }
    }
}
