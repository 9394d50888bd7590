package com.caldaria.merchant.ui.state

import com.caldaria.merchant.data.model.Customer

/**
 * Customer search result, split into two separate lists:
 *   - [customers] holds the matches for the current query.
 *   - [recent] holds the recently used customers.
 */
data class CustomerSearchResult(
    val customers: List<Customer> = emptyList(),
    val recent: List<Customer> = emptyList()
)
