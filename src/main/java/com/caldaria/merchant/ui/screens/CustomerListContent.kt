package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.state.CustomerSearchResult

/**
 * This serves as a lazy list's content lambda. Callbacks write to the MutableState holders passed
 * in.
 */
private class CustomerListContent(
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
    private val selectedCustomerState: MutableState<Customer?>
) : (LazyListScope) -> Unit {
    /**
     * The recent section shows only with a blank query, outside selection mode, and when there are
     * recent customers. A card is highlighted as the open customer only in two-pane layout outside
     * selection mode. Customers missing from customerOrderCounts show 0 orders.
     */
    override fun invoke(scope: LazyListScope) {
        // Recent customers
        if (searchQueryState.value.isBlank() && !selectionModeState.value &&
            customerSearch.recent.isNotEmpty()) {
            // Lazy list keys must be unique, so this literal must never equal a customer id.
            // Compose also throws if filteredCustomers holds the same id twice.
            scope.item(key = "recent_customers") {
                RecentCustomersSection(customerSearch = customerSearch, onCustomerClick = handleCustomerClick)
            }
        }

        // Customer List
        scope.items(
            items = filteredCustomers,
            key = { customer -> customer.id }
        ) { customer ->
            CustomerCard(
                customer = customer,
                onClick = {
                    if (selectionModeState.value) {
                        // In selection mode a tap toggles selection instead of opening the
                        // customer. A long press turns selection mode on before toggling.
                        toggleCustomerSelection(
                            customerOrderCounts, context, selectedCustomerIdsState, customer
                        )
                    } else {
                        handleCustomerClick(customer)
                    }
                },
                onLongClick = {
                    selectionModeState.value = true
                    toggleCustomerSelection(
                        customerOrderCounts, context, selectedCustomerIdsState, customer
                    )
                },
                onEdit = {
                    customerToEditState.value = customer
                    showEditCustomerDialogState.value = true
                },
                onDelete = {
                    customerToDeleteState.value = customer
                    showDeleteDialogState.value = true
                },
                navController = navController,
                isSelected = (selectedCustomerIdsState.value).contains(
                    customer.id
                ) || (
                    selectedCustomerState.value?.id == customer.id && useTwoPane && !selectionModeState.value
                    ),
                selectionMode = selectionModeState.value,
                orderCount = customerOrderCounts[customer.id] ?: 0
            )
        }
    }
}
