/*
 * Exposes the recent-customers strip as a composable called from a LazyItemScope, passing the
 * search result's recent list and the click handler through unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.components.RecentCustomerStrip
import com.caldaria.merchant.ui.state.CustomerSearchResult

@Composable
internal fun LazyItemScope.RecentCustomerStripItem(
    customerSearch: CustomerSearchResult,
    handleCustomerClick: (Customer) -> Unit,
) {
    // Nothing is checked here, so an empty recent list still reaches the strip.
    RecentCustomerStrip(customerSearch.recent, handleCustomerClick)
}
