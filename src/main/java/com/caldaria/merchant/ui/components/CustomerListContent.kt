/*
 * Builds a customer list's rows as a function object applied to a LazyListScope: an optional
 * walk-in row, one row per customer, then a create button. Tapping any customer row reports the
 * choice and then dismisses, in that order.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer

/**
 * Populates the customer selection list with the walk-in row, search results, and create action.
 */
internal class CustomerListContent(
    private val searchQuery: String,
    private val walkInCustomer: Customer,
    private val customers: List<Customer>,
    private val onCustomerSelected: (Customer) -> Unit,
    private val onDismiss: () -> Unit,
    private val onCreateCustomer: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The walk-in row appears only when this check on the query passes; otherwise the list
        // starts with the customer results.
        if (searchQueryMatchesWalkIn(searchQuery)) {
            lazyColumn.item(key = walkInCustomer.id) {
                CustomerListItem(
                    customer = walkInCustomer,
                    subtitle = stringResource(R.string.customer_walk_in_hint),
                    onClick = {
                        onCustomerSelected(walkInCustomer)
                        onDismiss()
                    }
                )
            }
        }

        // Rows are keyed by customer id, so the walk-in id must not also occur in customers while
        // its row is shown, since lazy lists reject duplicate keys.
        lazyColumn.items(customers, key = { customer -> customer.id }) { customer ->
            CustomerListItem(
                customer = customer,
                onClick = {
                    onCustomerSelected(customer)
                    onDismiss()
                }
            )
        }

        // The create button has no key and always comes last, even when customers is empty.
        lazyColumn.item {
            CreateCustomerListButton(onCreateCustomer)
        }
    }
}
