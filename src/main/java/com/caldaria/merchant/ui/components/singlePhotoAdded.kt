/*
 * Reports a single saved photo. A non-null Uri reaches onPhotosAdded as a one-element list of its
 * string form, and a null Uri shows a toast instead.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal fun singlePhotoAdded(
    savedUri: Uri?,
    onPhotosAdded: (List<String>) -> Unit,
    context: Context,
    isLoading: MutableState<Boolean>
) {
    if (savedUri != null) {
        onPhotosAdded(listOf(savedUri.toString()))
    } else {
        Toast.makeText(context, appString(R.string.auto_l10n_39d69d57800f), Toast.LENGTH_SHORT).show()
    }
    // Runs in both branches, after the callback.
    setDeliveryLoading(isLoading, false)
}
