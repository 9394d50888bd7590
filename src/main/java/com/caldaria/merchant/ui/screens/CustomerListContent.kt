/*
 * Shows the customer area of a screen: a spinner while loading, an animated empty state when no
 * customer matches, and otherwise a grid or a single column of customer cards. CustomerListContent
 * takes every state holder and callback in its constructor and, when invoked, picks the layout
 * from the size class, the orientation and whether a two-pane detail panel is open. Both layouts
 * pass the same arguments to an item builder. For the single column, that builder writes taps,
 * long presses and edit or delete requests back into the shared MutableState holders. The caller
 * reacts to those holders, for example to show a dialog.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.state.CustomerSearchResult
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.util.ScreenOrientation
import com.caldaria.merchant.ui.util.ScreenSizeClass

// CHECKSTYLE:OFF UndocumentedPublicClass, TooManyFunctions
class CustomerListContent(
    private val colors: AppColors,
    private val filteredCustomers: List<Customer>,
    private val useTwoPane: Boolean,
    private val screenSizeClass: ScreenSizeClass,
    private val orientation: ScreenOrientation,
    private val customerGridState: LazyGridState,
    private val customerListState: LazyListState,
    private val isLoadingState: MutableState<Boolean>,
    private val isVisibleState: MutableState<Boolean>,
    private val showCreateCustomerDialogState: MutableState<Boolean>,
    private val selectedCustomerState: MutableState<Customer?>,
    private val customerSearch: CustomerSearchResult,
    private val searchQueryState: MutableState<String>,
    private val selectionModeState: MutableState<Boolean>,
    private val handleCustomerClick: (Customer) -> Unit,
    private val navController: NavController,
    private val customerOrderCounts: Map<String, Int>,
    private val context: Context,
    private val selectedCustomerIdsState: MutableState<Set<String>>,
    private val customerToEditState: MutableState<Customer?>,
    private val showEditCustomerDialogState: MutableState<Boolean>,
    private val customerToDeleteState: MutableState<Customer?>,
    private val showDeleteDialogState: MutableState<Boolean>
) {
    /**
     * The invoke operator lets an instance be called like a composable, as content(). Because it
     * reads isLoadingState, isVisibleState and selectedCustomerState, a change to any of them
     * recomposes this content.
     */
    @Composable
    operator fun invoke() {
        // The three branches exclude each other, and loading is checked first, so the empty state
        // never shows while loading is true, even if filteredCustomers is still empty.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Content area - Full screen grid
            if (isLoadingState.value) {
                // The spinner sits centred in a box that fills the whole area, so the page
                // background shows around it.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner uses the theme's secondary colour.
                    CircularProgressIndicator(color = colors.secondary)
                }
            } else if (filteredCustomers.isEmpty()) {
                // When isVisibleState turns true, the empty state fades in and grows from 0.8 to
                // full scale, with both animations lasting 400 ms. While isVisibleState is false,
                // this branch shows nothing, not even the empty message.
                AnimatedVisibility(
                    visible = isVisibleState.value,
                    enter = fadeIn(animationSpec = tween(400)) +
                        scaleIn(
                            animationSpec = tween(400),
                            initialScale = 0.8f
                        )
                ) {
                    // It receives the create-customer dialog flag holder itself rather than a
                    // callback.
                    EmptyCustomersContent(colors, showCreateCustomerDialogState)
                }
            } else {
                // Determine grid columns based on screen size and orientation
                // In two-pane mode when detail panel is showing, always use single column
                val isDetailPanelShowing = useTwoPane &&
                    selectedCustomerState.value != null
                // Rules are tried in order, so COMPACT wins over everything else. Example: a
                // non-compact landscape screen in two-pane mode with no customer selected gets 3
                // columns. Selecting a customer makes isDetailPanelShowing true and drops it to 1.
                // The same screen in portrait without a selection gets 2.
                val columns = when {
                    // COMPACT devices: always 1 column
                    screenSizeClass == ScreenSizeClass.COMPACT -> 1
                    // Two-pane with detail panel: always 1 column regardless of orientation
                    isDetailPanelShowing -> 1
                    // Portrait: 2 columns
                    orientation == ScreenOrientation.PORTRAIT -> 2
                    // Landscape without detail panel: 3 columns
                    else -> 3
                }

                // Only the grid uses customerGridState, and only the single column uses
                // customerListState. Each keeps its own scroll position, so switching layout, for
                // instance by opening the detail panel, shows the other state's last position
                // instead of carrying the current one over.
                if (columns > 1) {
                    // Grid layout
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        state = customerGridState,
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        // It takes the same fifteen arguments as CustomerListItems, but inside the
                        // grid's scope.
                        CustomerGridItems(
                            customerSearch = customerSearch,
                            filteredCustomers = filteredCustomers,
                            searchQueryState = searchQueryState,
                            selectionModeState = selectionModeState,
                            handleCustomerClick = handleCustomerClick,
                            navController = navController,
                            useTwoPane = useTwoPane,
                            customerOrderCounts = customerOrderCounts,
                            context = context,
                            selectedCustomerIdsState = selectedCustomerIdsState,
                            customerToEditState = customerToEditState,
                            showEditCustomerDialogState = showEditCustomerDialogState,
                            customerToDeleteState = customerToDeleteState,
                            showDeleteDialogState = showDeleteDialogState,
                            selectedCustomerState = selectedCustomerState
                        )
                    }
                } else {
                    // Single-column layout
                    LazyColumn(
                        state = customerListState,
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        // CustomerListItems is defined below. When the detail panel is showing, it
                        // highlights the open customer's card.
                        CustomerListItems(
                            customerSearch = customerSearch,
                            filteredCustomers = filteredCustomers,
                            searchQueryState = searchQueryState,
                            selectionModeState = selectionModeState,
                            handleCustomerClick = handleCustomerClick,
                            navController = navController,
                            useTwoPane = useTwoPane,
                            customerOrderCounts = customerOrderCounts,
                            context = context,
                            selectedCustomerIdsState = selectedCustomerIdsState,
                            customerToEditState = customerToEditState,
                            showEditCustomerDialogState = showEditCustomerDialogState,
                            customerToDeleteState = customerToDeleteState,
                            showDeleteDialogState = showDeleteDialogState,
                            selectedCustomerState = selectedCustomerState
                        )
                    }
                }
            }
        }
    }
}

/**
 * The list's items: callbacks write to the MutableState holders passed in. The recent section shows
 * only with a blank query, outside selection mode, and when there are recent customers. A card is
 * highlighted as the open customer only in two-pane layout outside selection mode. Customers
 * missing from customerOrderCounts show 0 orders.
 */
internal fun LazyListScope.CustomerListItems(
    customerSearch: CustomerSearchResult,
    filteredCustomers: List<Customer>,
    searchQueryState: MutableState<String>,
    selectionModeState: MutableState<Boolean>,
    handleCustomerClick: (Customer) -> Unit,
    navController: NavController,
    useTwoPane: Boolean,
    customerOrderCounts: Map<String, Int>,
    context: Context,
    selectedCustomerIdsState: MutableState<Set<String>>,
    customerToEditState: MutableState<Customer?>,
    showEditCustomerDialogState: MutableState<Boolean>,
    customerToDeleteState: MutableState<Customer?>,
    showDeleteDialogState: MutableState<Boolean>,
    selectedCustomerState: MutableState<Customer?>
) {
    // This names the LazyListScope receiver, so the item and items calls inside the run block
    // below are plainly made on the list.
    val scope = this
    // run only groups the recent section and the customer items, which are added to the list in
    // that order, recent first.
    run {
        // Recent customers
        if (searchQueryState.value.isBlank() && !selectionModeState.value &&
            customerSearch.recent.isNotEmpty()) {
            // Lazy-list keys must be unique across all items, and a duplicate key throws. So this
            // fixed key must never equal a customer id, and ids in filteredCustomers must be
            // unique among themselves.
            scope.item(key = "recent_customers") {
                // A tap on a recent customer goes straight to handleCustomerClick with no
                // selection check. That is consistent because the section is left out whenever
                // selection mode is on.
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
                        // The long-press handler makes the same call after setting selection mode
                        // to true. So a long press both enters selection mode and toggles this
                        // card, and later taps keep toggling until something outside this function
                        // turns the mode off.
                        toggleCustomerSelection(
                            customerOrderCounts, context, selectedCustomerIdsState, customer
                        )
                    } else {
                        // Outside selection mode, a tap opens the customer through the caller's
                        // handler. Highlight example: in two-pane mode, with the open customer's
                        // id equal to this card's id, the card is highlighted. Once selection mode
                        // is on, only ids in selectedCustomerIdsState are highlighted.
                        handleCustomerClick(customer)
                    }
                },
                onLongClick = {
                    selectionModeState.value = true
                    toggleCustomerSelection(
                        customerOrderCounts, context, selectedCustomerIdsState, customer
                    )
                },
                onEditClick = {
                    customerToEditState.value = customer
                    showEditCustomerDialogState.value = true
                },
                onDeleteClick = {
                    customerToDeleteState.value = customer
                    showDeleteDialogState.value = true
                },
                navController = navController,
                isSelected = (selectedCustomerIdsState.value).contains(
                    customer.id
                ) || (
                    selectedCustomerState.value?.id == customer.id && useTwoPane && !selectionModeState.value
                    ),
                isSelectionMode = selectionModeState.value,
                orderCount = customerOrderCounts[customer.id] ?: 0
            )
        }
    }
}
