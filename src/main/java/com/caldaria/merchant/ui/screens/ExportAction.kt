/*
 * Click handler that passes the filtered orders and their filter description, both fixed at
 * construction, to the export callback.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order

internal class ExportAction(private val onExport: (List<Order>, String) -> Unit, private val filteredOrders: List<Order>, private val filterDescription: String) : () -> Unit {
    override fun invoke() {
        onExport(filteredOrders, filterDescription)
    }
}
