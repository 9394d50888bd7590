/*
 * Shows a toast built from the exception message, then clears the loading flag and sets the
 * temporary photo Uri to null, so the next capture starts from a null Uri.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal fun cameraSaveError(
    context: Context,
    e: Exception,
    isLoading: MutableState<Boolean>,
    temporaryPhotoUri: MutableState<Uri?>
) {
    Toast.makeText(context, appString(R.string.auto_l10n_27c9d9fa7c79,e.message), Toast.LENGTH_SHORT).show()
    setDeliveryLoading(isLoading, false)
    setDeliveryPhotoUri(temporaryPhotoUri, null)
}
