/*
 * Shows a short toast whose string resource is formatted with the exception's message as its
 * argument.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.utils.appString

import com.caldaria.merchant.R

internal fun showSaveErrorToast(context: Context, e: Exception) {
    Toast.makeText(context, appString(R.string.auto_l10n_9b6f4fd0df0d, e.message), Toast.LENGTH_SHORT).show()
}
