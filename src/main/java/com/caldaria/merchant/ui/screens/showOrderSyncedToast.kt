/*
 * Shows a short toast telling the user the order has been synced.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R

internal fun showOrderSyncedToast(context: Context) {
    Toast.makeText(context, context.getString(R.string.order_synced), Toast.LENGTH_SHORT).show()
}
