/*
 * Starts an .xlsx export of a customer's filtered orders by storing the orders and the filter
 * description in shared state, then asking the launcher for a destination file named after the
 * customer and the current date.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.text.Regex

internal class ExportCustomerReport(private val filteredCustomerOrders: List<Order>, private val currentFilterDescription: String, private val customer: Customer, private val customerReportLauncher: ManagedActivityResultLauncher<String, Uri?>, private val orderDateFormat: SimpleDateFormat, private val reportOrdersToExport: MutableState<List<Order>>, private val reportFilterToExport: MutableState<String>) : () -> Unit {
    override fun invoke() {
                // Both states are written before the launch, which captures the orders and filter
                // in effect when the export was triggered.
                reportOrdersToExport.value = filteredCustomerOrders
                reportFilterToExport.value = currentFilterDescription
                // The characters / : * ? " < > | each become an underscore, so a name like A/B:C
                // yields A_B_C_report_ followed by the formatted date.
                val safeName = customer.name.replace(Regex("[\\/:*?\"<>|]"), "_")
                customerReportLauncher.launch("${safeName}_report_${orderDateFormat.format(Date())}.xlsx")
    }
}
