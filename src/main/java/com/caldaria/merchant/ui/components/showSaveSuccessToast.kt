/*
 * Shows a short toast with a fixed string after the gallery save succeeds.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.utils.appString

import com.caldaria.merchant.R

internal fun showSaveSuccessToast(context: Context) {
    Toast.makeText(context, appString(R.string.auto_l10n_2526481a0f1e), Toast.LENGTH_SHORT).show()
}
