/*
 * Fills a lazy list with one customer card for each entry of the given, already filtered list.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

import com.caldaria.merchant.data.model.Customer

internal class CustomersLazyListContent(
    private val filteredCustomers: List<Customer>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Items have no key, so the list tracks them by position only.
        lazyColumn.items(
            count = filteredCustomers.size
        ) { index ->
            val customer = filteredCustomers[index]
            CustomerCard(customer = customer)
        }
    }
}
