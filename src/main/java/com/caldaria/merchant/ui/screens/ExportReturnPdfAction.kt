/*
 * Exports an order's return records as a PDF when invoked, and reports success or failure with a
 * toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.ui.util.PdfExportHelper

internal class ExportReturnPdfAction(
    private val context: Context,
    private val currentOrder: Order,
) : Function0<Unit> {
    override fun invoke() {
        try {
            // A context that is not an Activity makes this cast throw, and the catch reports it
            // like an export failure.
            val helper = PdfExportHelper(context as android.app.Activity)
            helper.exportReturnRecordsPdf(currentOrder)
            Toast.makeText(context, context.getString(R.string.order_return_pdf_exported), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // An empty string is passed when the exception has no message.
            Toast.makeText(context, context.getString(R.string.order_export_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }
}
