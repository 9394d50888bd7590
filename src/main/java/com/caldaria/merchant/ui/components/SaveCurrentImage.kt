/*
 * Saves the image on the current pager page into the shared Pictures collection as a JPEG.
 * saveCurrentImage looks up that page's URI, decodes it with getBitmapFromUri, then passes the
 * bitmap to saveImageToGallery. Each outcome is reported by a toast shown on the main dispatcher,
 * and any exception ends in the error toast.
 */
package com.caldaria.merchant.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.net.Uri

import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCurrentImage(
    context: Context,
    currentPage: Int,
    imageUris: State<List<Uri>>
) {
    try {
        // A page index outside the list throws here, and the catch below reports it with the error
        // toast.
        val currentUri = imageUris.value[currentPage]
        val imageBitmap = getBitmapFromUri(context, currentUri)
        // Null means the stream could not be opened or decoded, so nothing is written to the
        // gallery.
        if (imageBitmap == null) {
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

private fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? =
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

/**
 * Writes the bitmap as a JPEG into the shared Pictures collection.
 */
private fun saveImageToGallery(context: Context, bitmap: Bitmap) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }
    // The gallery row exists once insert returns, so any later failure deletes it and then
    // rethrows the original exception.
    val target = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IllegalStateException("MediaStore insert failed")
    try {
        val written = context.contentResolver.openOutputStream(target)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            ?: throw IllegalStateException("MediaStore open failed")
        if (!written) throw IllegalStateException("JPEG compression failed")
    } catch (e: Exception) {
        runCatching { context.contentResolver.delete(target, null, null) }
        throw e
    }
}
