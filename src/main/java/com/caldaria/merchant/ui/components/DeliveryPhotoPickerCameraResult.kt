/*
 * Finishes a camera capture. A saved URI is passed on as a one-element list of strings; a null URI
 * shows a short toast instead.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal fun handleCameraResult(
    savedUri: Uri?,
    onPhotosAdded: (List<String>) -> Unit,
    context: Context,
    isLoading: MutableState<Boolean>,
    temporaryPhotoUri: MutableState<Uri?>,
) {
    if (savedUri != null) onPhotosAdded(listOf(savedUri.toString()))
    else Toast.makeText(context, appString(R.string.auto_l10n_39d69d57800f), Toast.LENGTH_SHORT).show()
    // Both states are reset in every case, which ends the loading state and forgets the pending
    // file.
    isLoading.value = false
    temporaryPhotoUri.value = null
}
