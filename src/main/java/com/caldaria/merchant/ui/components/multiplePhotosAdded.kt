/*
 * Ends a batch save. It clears loading first, then either passes the collected paths to
 * onPhotosAdded with a count toast, or shows a different toast when the list is empty.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal fun multiplePhotosAdded(
    newPhotos: MutableList<String>,
    onPhotosAdded: (List<String>) -> Unit,
    context: Context,
    isLoading: MutableState<Boolean>
) {
    setDeliveryLoading(isLoading, false)
    if (newPhotos.isNotEmpty()) {
        onPhotosAdded(newPhotos)
        // The count is newPhotos.size, so entries that were already in the list before this batch
        // are counted too.
        Toast.makeText(context, appString(R.string.auto_l10n_71bd227d02c8,newPhotos.size), Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, appString(R.string.auto_l10n_035e50be306d), Toast.LENGTH_SHORT).show()
    }
}
