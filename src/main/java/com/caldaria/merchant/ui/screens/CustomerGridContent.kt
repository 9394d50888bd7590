/*
 * Builds the customer grid's lazy items as a function object applied to a LazyGridScope. It emits
 * an optional full-width recent-customers strip, then one card per filtered customer. It reads
 * shared MutableState holders for the search query, selection mode, checked ids and the
 * detail-pane customer. The card callbacks write back to these holders; edit and delete, for
 * example, store the target customer before raising their dialog flag.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.components.RecentCustomerStrip
import com.caldaria.merchant.ui.state.CustomerSearchResult

internal class CustomerGridContent(
    private val customerSearch: CustomerSearchResult,
    private val filteredCustomers: List<Customer>,
    private val searchQueryState: MutableState<String>,
    private val selectionModeState: MutableState<Boolean>,
    private val handleCustomerClick: (Customer) -> Unit,
    private val navController: NavController,
    private val useTwoPane: Boolean,
    private val customerOrderCounts: Map<String, Int>,
    private val context: Context,
    private val selectedCustomerIdsState: MutableState<Set<String>>,
    private val customerToEditState: MutableState<Customer?>,
    private val showEditCustomerDialogState: MutableState<Boolean>,
    private val customerToDeleteState: MutableState<Customer?>,
    private val showDeleteDialogState: MutableState<Boolean>,
    private val selectedCustomerState: MutableState<Customer?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(lazyGridScope: LazyGridScope) {
        // The strip appears only when the query is blank, selection mode is off and the recent
        // list is non-empty; a query of "  " still counts as blank, so the strip shows.
        if (searchQueryState.value.isBlank() && !selectionModeState.value && !customerSearch.recent.isEmpty()) {
            // maxLineSpan makes the strip fill a whole grid row, and its fixed key keeps it apart
            // from the per-customer keys.
            lazyGridScope.item(key = "recent_customers", span = { GridItemSpan(maxLineSpan) }) { RecentCustomerStrip(customerSearch.recent, handleCustomerClick) }
        }
        val list = filteredCustomers
        // Items are keyed by customer id so each card keeps its identity when the list changes;
        // Compose lazy grids reject duplicate keys, so ids must be unique.
        lazyGridScope.items(
            count = list.size,
            key = { index: Int -> list[index].id },
            contentType = { null }
        ) { index ->
            val customer = list[index]
            val isChecked = selectedCustomerIdsState.value.contains(customer.id)
            // Highlighted when checked, or when it is the customer shown in the detail pane outside selection mode
            val isSelected = isChecked || ((selectedCustomerState.value?.id == customer.id) && useTwoPane && !selectionModeState.value)
            // A long click turns on selection mode before toggling the customer, and a customer
            // missing from the counts map shows 0 orders.
            CustomerCard(
                customer = customer,
                onClick = customerClickAction(customer, handleCustomerClick, selectionModeState, customerOrderCounts, context, selectedCustomerIdsState),
                onLongClick = { selectionModeState.value = true; toggleCustomerSelection(customerOrderCounts, context, selectedCustomerIdsState, customer) },
                onEditClick = { customerToEditState.value = customer; showEditCustomerDialogState.value = true },
                onDeleteClick = { customerToDeleteState.value = customer; showDeleteDialogState.value = true },
                navController = navController,
                isSelected = isSelected,
                isSelectionMode = selectionModeState.value,
                orderCount = customerOrderCounts[customer.id] ?: 0
            )
        }
    }
}
