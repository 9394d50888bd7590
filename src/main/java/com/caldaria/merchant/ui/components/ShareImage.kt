/*
 * Shares the image on the current pager page through the system chooser, using a send intent that
 * carries its content URI. The read-grant flag lets the receiving app open that URI. Any
 * exception, including one from a bad page index, is printed and shown in a toast on the main
 * dispatcher.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareImage(
    context: Context,
    currentPage: Int,
    imageUris: State<List<Uri>>
) {
    try {
        val currentUri = imageUris.value[currentPage]
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, currentUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "分享图片"))
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            showShareErrorToast(context, e)
        }
    }
}
