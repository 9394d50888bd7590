/*
 * Shares a report of a customer's filtered orders by passing the captured customer, coroutine
 * scope, context, orders and filter description to shareCustomerReport when invoked.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import kotlinx.coroutines.CoroutineScope

internal class ShareCustomerReport(private val filteredCustomerOrders: List<Order>, private val currentFilterDescription: String, private val customer: Customer, private val scope: CoroutineScope, private val context: Context) : () -> Unit {
    override fun invoke() {
                shareCustomerReport(customer, scope, context, filteredCustomerOrders, currentFilterDescription)
    }
}
