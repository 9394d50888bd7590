/*
 * Loads customers and orders for a business scope and reloads them when either repository's data
 * version or the business day changes. It builds a customer search index and a recent-customer
 * list on Dispatchers.Default inside LaunchedEffect, so each starts empty or null until its
 * coroutine finishes. An invalid scope yields empty lists.
 */
package com.caldaria.merchant.ui.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.utils.CustomerSearchIndex
import com.caldaria.merchant.utils.RecentCustomers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberCustomerSearch(
    searchQuery: String,
    scope: BusinessScope
): CustomerSearchResult {
    val customerVersion by CustomerRepository.dataVersion.collectAsState()
    val orderVersion by OrderRepository.dataVersion.collectAsState()
    val (_, businessDay) = rememberBusinessDay()
    val customers = remember(scope, customerVersion, businessDay) {
        if (scope.valid) CustomerRepository.getAllCustomers() else emptyList()
    }
    // Keying on customers resets the index to null whenever the list changes, so a non-blank query
    // returns no matches until the rebuilt index arrives.
    var index by remember(scope, customers) { mutableStateOf<CustomerSearchIndex?>(null) }
    LaunchedEffect(scope, customers) {
        index = withContext(Dispatchers.Default) {
            CustomerPinyin.buildIndex(customers)
        }
    }
    val orders = remember(orderVersion, scope, businessDay) {
        if (scope.valid) OrderRepository.getAllOrders() else emptyList()
    }
    var recent by remember(scope, customers, orders) {
        mutableStateOf(emptyList<Customer>())
    }
    LaunchedEffect(scope, customers, orders) {
        recent = withContext(Dispatchers.Default) {
            RecentCustomers.select(customers, orders, scope.shopId)
        }
    }
    var matches by remember(scope, searchQuery, index) {
        // This initial value applies until the effect finishes: a blank query shows every
        // customer, and any other query shows nothing until the index search completes.
        mutableStateOf(if (searchQuery.isBlank()) customers else emptyList())
    }
    LaunchedEffect(scope, searchQuery, index) {
        matches = if (searchQuery.isBlank()) {
            customers
        } else {
            withContext(Dispatchers.Default) {
                index?.search(searchQuery).orEmpty()
            }
        }
    }
    return CustomerSearchResult(
        customers = matches,
        recent = recent.filter { recentCustomer -> customers.any { it.id == recentCustomer.id } }
    )
}
