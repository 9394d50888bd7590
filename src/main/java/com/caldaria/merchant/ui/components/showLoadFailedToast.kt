/*
 * Shows a short toast with the load-failure string; the shown caller switches to the main
 * dispatcher first.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.utils.appString

import com.caldaria.merchant.R

internal fun showLoadFailedToast(context: Context) {
    Toast.makeText(context, appString(R.string.ziv_load_failed), Toast.LENGTH_SHORT).show()
}
