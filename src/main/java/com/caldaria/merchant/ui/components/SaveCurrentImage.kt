package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveCurrentImage(
    context: Context,
    currentPage: Int,
    imageUris: State<List<Uri>>
) {
    try {
        // An out-of-range currentPage throws here and is reported through the save-error toast.
        val currentUri = imageUris.value[currentPage]
        val imageBitmap = getBitmapFromUri(context, currentUri)
        if (imageBitmap == null) {
            // Toasts are posted on Main because this function may run on another dispatcher.
            withContext(Dispatchers.Main) {
                showLoadFailedToast(context)
            }
            return
        }

        saveImageToGallery(context, imageBitmap)

        withContext(Dispatchers.Main) {
            showSaveSuccessToast(context)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            showSaveErrorToast(context, e)
        }
    }
}
