/*
 * Writes an order as a PDF to a caller-chosen Uri through PrintHelper. It announces the start and
 * the outcome with short toasts, and any thrown exception ends in a failure toast instead of
 * propagating.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.PrintHelper
import com.caldaria.merchant.utils.appString

internal suspend fun saveOrderPdfToUri(context: Context, targetOrder: Order, uri: Uri) {
    try {
        Toast.makeText(context, context.getString(R.string.od_generating_order_pdf), Toast.LENGTH_SHORT).show()
        // The cast requires context to be an Activity; any other Context throws
        // ClassCastException, which the catch below turns into a failure toast.
        val helper = PrintHelper(context as Activity)
        val success = helper.saveOrderPdf(targetOrder, uri)
        // A false result fills the failure format with a fixed localized reason, while thrown
        // errors use the exception message.
        Toast.makeText(
            context,
            if (success) context.getString(R.string.od_order_pdf_saved)
            else context.getString(R.string.od_save_order_pdf_fail, appString(R.string.auto_l10n_b9cfae6be2cf)),
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: Exception) {
        // A null exception message becomes an empty string, so the format still gets its argument.
        Toast.makeText(
            context,
            context.getString(R.string.od_save_order_pdf_fail, e.message ?: ""),
            Toast.LENGTH_SHORT
        ).show()
    }
}
