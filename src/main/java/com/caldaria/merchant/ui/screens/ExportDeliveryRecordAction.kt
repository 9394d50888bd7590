/*
 * Menu action that shares an order's delivery record as a PDF, but only when at least one delivery
 * batch is marked delivered; otherwise it shows a short toast. It prefers the repository's current
 * copy of the order and falls back to the captured one. The print menu is closed afterwards,
 * whether the export ran, was skipped or threw.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.ui.util.PdfExportHelper

internal class ExportDeliveryRecordAction(
    private val order: Order,
    private val context: Context,
    private val onPrintMenuToggle: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            // A single DELIVERED batch is enough, and an empty batch list counts as nothing
            // delivered.
            val hasDelivered = order.deliveryBatches.any { it.deliveryStatus == DeliveryStatus.DELIVERED }
            if (!hasDelivered) {
                Toast.makeText(
                    context,
                    context.getString(R.string.od_no_delivery_to_share),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // A context that is not an Activity throws on this cast, and the catch turns that
                // into a failure toast. Looking the order up by id picks up changes made after
                // this action captured it.
                PdfExportHelper(context as Activity)
                    .exportOrderDeliveryRecordPdfWithShare(
                        OrderRepository.getOrderById(order.id) ?: order,
                    )
            }
        } catch (e: Exception) {
            // A null exception message is formatted into the string as empty text.
            Toast.makeText(
                context,
                context.getString(R.string.od_share_delivery_fail, e.message ?: ""), Toast.LENGTH_SHORT
            ).show()
        }
        // This sits after the try/catch, so the menu closes on every path.
        onPrintMenuToggle()
    }
}
