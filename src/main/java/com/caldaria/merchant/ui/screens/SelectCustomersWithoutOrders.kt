/*
 * Replaces the whole selection with the IDs of the listed customers who have no orders.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Customer

internal fun selectCustomersWithoutOrders(
    filteredCustomers: List<Customer>,
    customerOrderCounts: Map<String, Int>,
    selectedCustomerIds: MutableState<Set<String>>
) {
    val emptyCustomerIds = filteredCustomers
        .filter { (customerOrderCounts[it.id] ?: 0) == 0 }
        .map { it.id }
        .toSet()
    selectedCustomerIds.value = emptyCustomerIds
}
