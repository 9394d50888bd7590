/*
 * Suspending helper that renders the order's remaining delivery items, saves them as a PDF, and
 * reports success or failure with a short toast.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.PrintHelper

internal suspend fun savePendingDeliveryItemsPdf(context: Context, order: Order) {
    try {
        // The single order is wrapped in a one-element list for a helper that takes several
        // orders. A non-Activity context throws here and lands in the catch.
        PrintHelper(context as Activity)
            .printRemainingDeliveryItemsAndSavePdf(listOf(order))
        Toast.makeText(context, context.getString(R.string.od_pdf_saved), Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(
            context,
            context.getString(R.string.od_export_fail, e.message ?: ""), Toast.LENGTH_SHORT
        ).show()
    }
}
