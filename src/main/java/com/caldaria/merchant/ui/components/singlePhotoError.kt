/*
 * Failure path for a single photo: toasts the exception message and clears loading. Unlike
 * cameraSaveError, it leaves the temporary photo Uri untouched.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal fun singlePhotoError(
    context: Context,
    e: Exception,
    isLoading: MutableState<Boolean>
) {
    Toast.makeText(context, appString(R.string.auto_l10n_27c9d9fa7c79,e.message), Toast.LENGTH_SHORT).show()
    setDeliveryLoading(isLoading, false)
}
