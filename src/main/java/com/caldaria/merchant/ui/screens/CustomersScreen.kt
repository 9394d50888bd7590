/*
 * Shows the shop's customers with search, a recent-customer strip, a list or grid, and dialogs for
 * adding, editing, deleting and importing. All screen state sits in remembered MutableState
 * holders that CustomersScreen creates and hands by reference to helper functions and action
 * factories, which read and write them directly. refreshData loads customers synchronously after
 * each customer data version change and after the create, edit and AI-import dialogs finish. Order
 * counts per customer come from OrderRepository. A card tap goes through customerClickAction,
 * which toggles the selection in selection mode and otherwise opens the customer's detail route.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.ui.components.CreateCustomerDialog
import com.caldaria.merchant.ui.components.RecentCustomerStrip
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.state.BusinessScope
import com.caldaria.merchant.ui.state.CustomerSearchResult
import com.caldaria.merchant.ui.state.rememberBusinessScope
import com.caldaria.merchant.ui.state.rememberCustomerSearch
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.util.LayoutUtils

/**
 * 客户（底部标签）：搜索、最近客户、列表或网格；长按进入多选，可选中无订单客户批量删除；新增、编辑、删除、Excel 导入与 AI 拍照导入。
 */
@Composable
fun CustomersScreen(navController: NavController) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // The business scope keys both the load effect and the order-count cache. When its valid flag
    // is false, the customer list and the counts both come out empty.
    val businessScope = rememberBusinessScope()
    // Both versions are collected only to act as keys. A new customerVersion reruns the load
    // effect below, and a new orderVersion recomputes the order counts.
    val customerVersion by CustomerRepository.dataVersion.collectAsState()
    val orderVersion by OrderRepository.dataVersion.collectAsState()

    // State is kept in MutableState holders rather than delegated vars so that the same holder
    // objects can be passed to the helpers and action factories, which change them through .value.
    val searchQueryState = remember { mutableStateOf("") }
    val customersState = remember { mutableStateOf<List<Customer>>(emptyList()) }
    val isLoadingState = remember { mutableStateOf(true) }
    val isVisibleState = remember { mutableStateOf(false) }
    val selectionModeState = remember { mutableStateOf(false) }
    // Selection is kept as a set of ids rather than Customer objects, so it does not depend on the
    // instances that a reload replaces.
    val selectedCustomerIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedCustomerState = remember { mutableStateOf<Customer?>(null) }
    val showCreateCustomerDialogState = remember { mutableStateOf(false) }
    val customerToEditState = remember { mutableStateOf<Customer?>(null) }
    // The edit and delete dialogs each pair a show flag with a holder for the customer they act
    // on. The edit dialog below appears only when both are set.
    val showEditCustomerDialogState = remember { mutableStateOf(false) }
    val customerToDeleteState = remember { mutableStateOf<Customer?>(null) }
    val showDeleteDialogState = remember { mutableStateOf(false) }
    val showBatchDeleteDialogState = remember { mutableStateOf(false) }
    val showImportExportDialogState = remember { mutableStateOf(false) }
    val showAiImportDialogState = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }

    // The effect runs on first composition and again whenever the scope or the customer version
    // changes. isVisible is set once the load has finished and is not reset to false anywhere in
    // this screen.
    LaunchedEffect(businessScope, customerVersion) {
        refreshData(businessScope, isLoadingState, customersState)
        isVisibleState.value = true
    }

    // The search is computed even for an empty query, because the same result object is passed to
    // the list content, which also reads its recent list.
    val customerSearch: CustomerSearchResult = rememberCustomerSearch(searchQueryState.value, businessScope)
    // A blank query, including one of spaces only, means no filter. For example, "  " shows the
    // loaded customers as they are, while a name fragment shows customerSearch.customers.
    val filteredCustomers = if (searchQueryState.value.isBlank()) customersState.value else customerSearch.customers
    // Orders without a customer id are dropped before counting. For example, orders for ids a, a
    // and b plus one with a blank id give {a=2, b=1}. The map is rebuilt only when orderVersion or
    // the scope changes, not on every recomposition.
    val customerOrderCounts = remember(orderVersion, businessScope) {
        if (businessScope.valid) {
            OrderRepository.getAllOrders().filter { it.customerId.isNotBlank() }.groupingBy { it.customerId }.eachCount()
        } else {
            emptyMap()
        }
    }
    // The tapped customer is recorded in selectedCustomerState before navigating; the detail route
    // carries only the customer id.
    val handleCustomerClick: (Customer) -> Unit = { customer ->
        selectedCustomerState.value = customer
        navController.navigate("customer_detail/${customer.id}")
    }

    Column(Modifier.fillMaxSize().background(colors.pageBackground)) {
        // Selection mode swaps the header for a toolbar. The list below is the same composable in
        // both modes.
        if (selectionModeState.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { exitSelectionMode(selectionModeState, selectedCustomerIdsState) }, content = customerListCloseIcon)
                Text(
                    "已选 ${selectedCustomerIdsState.value.size}",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary
                )
                // The helper receives the filtered list rather than the full one, together with
                // the order counts, so it works only on the customers currently shown.
                Button(
                    onClick = { selectCustomersWithoutOrders(filteredCustomers, customerOrderCounts, selectedCustomerIdsState) },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                    content = selectDeletableButtonContent
                )
                Spacer(Modifier.width(8.dp))
                // The button is disabled while nothing is selected, so the batch dialog cannot be
                // opened from here with a count of zero.
                TextButton(
                    onClick = { setBatchDeleteDialogShown(showBatchDeleteDialogState, true) },
                    enabled = selectedCustomerIdsState.value.isNotEmpty()
                ) { Text(stringResource(R.string.delete), color = colors.error) }
            }
            // Under the toolbar, the rule text repeats what the toast in toggleCustomerSelection
            // says about customers that have orders.
            BatchDeleteRuleText(colors)
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("客户", modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
                // ShowAddCustomerDialogAction builds the click handler. The button invokes it;
                // nothing runs during composition.
                IconButton(onClick = ShowAddCustomerDialogAction(showCreateCustomerDialogState)) {
                    Icon(hejiPainter(R.drawable.heji_utility_add), contentDescription = "新增客户", tint = colors.primary)
                }
                Box {
                    IconButton(onClick = { showMenu.value = true }) {
                        Icon(hejiPainter(R.drawable.heji_utility_more), contentDescription = "更多", tint = colors.textSecondary)
                    }
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.customer_ai_import)) },
                            onClick = { showMenu.value = false; showAiImportDialogState.value = true }
                        )
                        DropdownMenuItem(
                            text = { Text("导入Excel") },
                            onClick = { showMenu.value = false; ImportCustomersAction(context, businessScope, isLoadingState, customersState, showImportExportDialogState)() }
                        )
                        DropdownMenuItem(
                            text = { Text("批量选择") },
                            onClick = { showMenu.value = false; selectionModeState.value = true }
                        )
                        DropdownMenuItem(
                            text = { Text("农事服务") },
                            onClick = { showMenu.value = false; navController.navigate("agri_services") }
                        )
                    }
                }
            }
            OutlinedTextField(
                value = searchQueryState.value,
                onValueChange = { searchQueryState.value = it },
                placeholder = { Text(stringResource(R.string.customer_search_hint)) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            )
        }

        // CustomerListContent returns a composable lambda that the trailing () calls here. The
        // lazy grid and list states are remembered in this composition, so they keep their scroll
        // position for as long as the screen stays composed. useTwoPane is fixed to false on this
        // screen.
        CustomerListContent(
            colors = colors,
            filteredCustomers = filteredCustomers,
            useTwoPane = false,
            screenSizeClass = LayoutUtils.getScreenSizeClass(),
            orientation = LayoutUtils.getScreenOrientation(),
            customerGridState = rememberLazyGridState(),
            customerListState = rememberLazyListState(),
            isLoadingState = isLoadingState,
            isVisibleState = isVisibleState,
            showCreateCustomerDialogState = showCreateCustomerDialogState,
            selectedCustomerState = selectedCustomerState,
            customerSearch = customerSearch,
            searchQueryState = searchQueryState,
            selectionModeState = selectionModeState,
            handleCustomerClick = handleCustomerClick,
            navController = navController,
            customerOrderCounts = customerOrderCounts,
            context = context,
            selectedCustomerIdsState = selectedCustomerIdsState,
            customerToEditState = customerToEditState,
            showEditCustomerDialogState = showEditCustomerDialogState,
            customerToDeleteState = customerToDeleteState,
            showDeleteDialogState = showDeleteDialogState
        )()
    }

    // After a customer is created, the list is reloaded at once rather than waiting for the effect
    // keyed on the customer version.
    if (showCreateCustomerDialogState.value) {
        CreateCustomerDialog(
            onDismiss = { showCreateCustomerDialogState.value = false },
            onCustomerCreated = {
                showCreateCustomerDialogState.value = false
                refreshData(businessScope, isLoadingState, customersState)
            },
            controller = navController
        )
    }
    // The value is read into a local so that the null check smart-casts it; MutableState.value
    // cannot be smart-cast because it may change between reads.
    val customerToEdit = customerToEditState.value
    if (showEditCustomerDialogState.value && customerToEdit != null) {
        // EditCustomerDialog (ui/components) needs the customer's VIP level, which the model lacks.
        CustomerEditDialog(
            customer = customerToEdit,
            onDismiss = { showEditCustomerDialogState.value = false; customerToEditState.value = null },
            onCustomerUpdated = {
                showEditCustomerDialogState.value = false
                customerToEditState.value = null
                refreshData(businessScope, isLoadingState, customersState)
            }
        )
    }
    // The dialog text uses orEmpty, so a null target shows empty quotes instead of failing. The
    // Delete button passes all the holders to DeleteCustomerAction.
    if (showDeleteDialogState.value) {
        AlertDialog(
            onDismissRequest = CloseDeleteDialogAction(showDeleteDialogState, customerToDeleteState),
            title = { Text("删除客户") },
            text = { Text("确定删除客户「${customerToDeleteState.value?.name.orEmpty()}」吗？") },
            confirmButton = {
                TextButton(onClick = DeleteCustomerAction(context, customerToDeleteState, businessScope, isLoadingState, customersState, showDeleteDialogState)) {
                    Text(stringResource(R.string.delete), color = colors.error)
                }
            },
            dismissButton = {
                TextButton(onClick = CloseDeleteDialogAction(showDeleteDialogState, customerToDeleteState)) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
    // The count in the text is read from the selection at composition, so it follows any change
    // made while the dialog is open.
    if (showBatchDeleteDialogState.value) {
        // The batch confirm gets the coroutine scope as well as the states, including
        // selectionModeState, which it is given along with the selection.
        AlertDialog(
            onDismissRequest = CloseBatchDeleteDialogAction(showBatchDeleteDialogState),
            title = { Text("批量删除") },
            text = { Text("确定删除选中的 ${selectedCustomerIdsState.value.size} 位客户吗？") },
            confirmButton = {
                TextButton(
                    onClick = ConfirmBatchDeleteAction(
                        scope, showBatchDeleteDialogState, context, selectedCustomerIdsState,
                        businessScope, isLoadingState, customersState, selectionModeState
                    )
                ) { Text(stringResource(R.string.delete), color = colors.error) }
            },
            dismissButton = {
                TextButton(onClick = CloseBatchDeleteDialogAction(showBatchDeleteDialogState)) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
    // The AI import receives the full loaded list, not the filtered one, as its existing
    // customers.
    if (showAiImportDialogState.value) {
        CustomerAiImportDialog(
            existingCustomers = customersState.value,
            onDismiss = { showAiImportDialogState.value = false },
            onImported = { imported: Int, syncFailed: Int ->
                showAiImportDialogState.value = false
                refreshData(businessScope, isLoadingState, customersState)
                Toast.makeText(
                    context,
                    context.getString(R.string.customer_import_excel_success, imported) +
                        if (syncFailed > 0) "，$syncFailed 位待同步" else "",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
    }
}

/** The customer_list route shows the same list as the customers tab. */
@Composable
fun CustomerListScreen(navController: NavController) {
    // The route delegates to the tab composable, so the two routes share everything above,
    // including the reload and selection behaviour.
    CustomersScreen(navController)
}

/** One customer: name, phone, address, order count; long press selects, icons edit and delete. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CustomerCard(
    customer: Customer,
    onClick: () -> Unit = CustomerCardNoOpAction,
    onLongClick: () -> Unit = CustomerCardNoOpAction,
    onEditClick: () -> Unit = CustomerCardNoOpAction,
    onDeleteClick: () -> Unit = CustomerCardNoOpAction,
    navController: NavController? = null,
    isSelected: Boolean = false,
    isSelectionMode: Boolean = false,
    orderCount: Int = 0
) {
    val colors = AppTheme.colors
    // combinedClickable sends a plain tap to onClick and a long press to onLongClick. In selection
    // mode the caller's onClick is the toggle.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) colors.primaryLight else colors.cardBackground)
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (isSelectionMode) {
                // The checkbox ignores the new checked value and calls onClick, so tapping the box
                // and tapping the card both go through the same toggle.
                Checkbox(checked = isSelected, onCheckedChange = { onClick() })
            }
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name is cut to one line with an ellipsis so the debt badge next to it
                    // stays visible.
                    Text(customer.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = colors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The badge appears only when hasDebt is true.
                    if (customer.hasDebt) {
                        Spacer(Modifier.width(6.dp))
                        Text("欠款", fontSize = 11.sp, color = colors.error)
                    }
                }
                // A blank phone or a blank address is left out entirely rather than shown as an
                // empty line.
                if (customer.phone.isNotBlank()) Text(customer.phone, fontSize = 13.sp, color = colors.textSecondary)
                if (customer.address.isNotBlank()) {
                    Text(customer.address, fontSize = 12.sp, color = colors.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The count defaults to 0, so customers missing from the count map show "0 笔订单".
                Text("$orderCount 笔订单", fontSize = 12.sp, color = colors.textSecondary)
            }
            // The order, edit and delete actions are hidden in selection mode, so a tap on the
            // card can only toggle the selection there.
            if (!isSelectionMode) {
                // The order button appears only when a NavController is passed. It opens
                // create_order with this customer's id as a query argument.
                if (navController != null) {
                    TextButton(onClick = { navController.navigate("create_order?customerId=${customer.id}") }) { Text("开单") }
                }
                IconButton(onClick = onEditClick) {
                    Icon(hejiPainter(R.drawable.heji_utility_edit), contentDescription = stringResource(R.string.edit), modifier = Modifier.size(20.dp), tint = colors.primary)
                }
                IconButton(onClick = onDeleteClick) {
                    Icon(hejiPainter(R.drawable.heji_utility_delete), contentDescription = stringResource(R.string.delete), modifier = Modifier.size(20.dp), tint = colors.error)
                }
            }
        }
    }
}

@Composable
internal fun RecentCustomersSection(customerSearch: CustomerSearchResult, onCustomerClick: (Customer) -> Unit) {
    // The strip takes customerSearch.recent, independent of the current query.
    RecentCustomerStrip(customerSearch.recent, onCustomerClick)
}

@Composable
internal fun EmptyCustomersContent(colors: AppColors, showCreateCustomerDialogState: MutableState<Boolean>) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 80.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("还没有客户", fontSize = 16.sp, color = colors.textSecondary)
        Spacer(Modifier.height(12.dp))
        Button(onClick = ShowAddCustomerDialogAction(showCreateCustomerDialogState)) { Text("新增客户") }
    }
}

/** Toggles one customer in the selection. */
internal fun toggleCustomerSelection(
    customerOrderCounts: Map<String, Int>,
    context: Context,
    selectedCustomerIdsState: MutableState<Set<String>>,
    customer: Customer
) {
    // The selection is an immutable Set, and each branch assigns a new set so the state registers
    // the change.
    val selected = selectedCustomerIdsState.value
    if (customer.id in selected) {
        selectedCustomerIdsState.value = selected - customer.id
    } else {
        // A customer with orders may be selected, but the server keeps it; the hint says so.
        if ((customerOrderCounts[customer.id] ?: 0) > 0) {
            Toast.makeText(context, context.getString(R.string.customer_batch_delete_rule), Toast.LENGTH_SHORT).show()
        }
        selectedCustomerIdsState.value = selected + customer.id
    }
}

/**
 * The returned lambda reads selectionModeState when it is invoked, not when it is built, so a card
 * built before entering selection mode still toggles afterwards.
 */
internal fun customerClickAction(
    customer: Customer,
    handleCustomerClick: (Customer) -> Unit,
    selectionModeState: MutableState<Boolean>,
    customerOrderCounts: Map<String, Int>,
    context: Context,
    selectedCustomerIdsState: MutableState<Set<String>>
): () -> Unit = {
    if (selectionModeState.value) {
        toggleCustomerSelection(customerOrderCounts, context, selectedCustomerIdsState, customer)
    } else {
        handleCustomerClick(customer)
    }
}

/**
 * CustomerGridContent returns a function of a LazyGridScope, and this extension applies it to the
 * receiver, so its items are added to the calling grid.
 */
internal fun LazyGridScope.CustomerGridItems(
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
    CustomerGridContent(
        customerSearch, filteredCustomers, searchQueryState, selectionModeState, handleCustomerClick,
        navController, useTwoPane, customerOrderCounts, context, selectedCustomerIdsState, customerToEditState,
        showEditCustomerDialogState, customerToDeleteState, showDeleteDialogState, selectedCustomerState
    )(this)
}

/** Reloads the customers of the signed-in shop. */
internal fun refreshData(
    businessScope: BusinessScope,
    isLoadingState: MutableState<Boolean>,
    customersState: MutableState<List<Customer>>
) {
    // The load runs synchronously on the calling thread. An invalid scope yields an empty list
    // instead of reading the repository.
    isLoadingState.value = true
    customersState.value = if (businessScope.valid) CustomerRepository.getAllCustomers() else emptyList()
    isLoadingState.value = false
}

/**
 * These are one-line accessors over the screen's holders; each reads or replaces .value without
 * any other effect.
 */
internal fun getCustomerToDelete(state: MutableState<Customer?>): Customer? = state.value
internal fun setCustomerToDelete(state: MutableState<Customer?>, value: Customer?) { state.value = value }
internal fun setDeleteDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setBatchDeleteDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setImportExportDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getSelectedCustomerIds(state: MutableState<Set<String>>): Set<String> = state.value

/** Name (required), phone, address and notes of an existing customer. */
@Composable
private fun CustomerEditDialog(customer: Customer, onDismiss: () -> Unit, onCustomerUpdated: (Customer) -> Unit) {
    // Each field is remembered under customer.id. Opening the dialog for another customer starts
    // from that customer's values, while recomposition for the same id keeps the edits.
    val name = remember(customer.id) { mutableStateOf(customer.name) }
    val phone = remember(customer.id) { mutableStateOf(customer.phone) }
    val address = remember(customer.id) { mutableStateOf(customer.address) }
    val notes = remember(customer.id) { mutableStateOf(customer.notes) }
    // Confirm trims every field, stamps updatedAt with the current time, writes the copy through
    // CustomerRepository and then passes it to onCustomerUpdated. Save stays disabled while the
    // name is blank; for example, "   " counts as blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.edit)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name field shows an error state under the same blank check that disables
                // Save.
                OutlinedTextField(name.value, { name.value = it }, label = { Text(stringResource(R.string.customer_name)) }, singleLine = true, isError = name.value.isBlank())
                OutlinedTextField(phone.value, { phone.value = it }, label = { Text(stringResource(R.string.customer_phone)) }, singleLine = true)
                OutlinedTextField(address.value, { address.value = it }, label = { Text(stringResource(R.string.customer_address)) })
                OutlinedTextField(notes.value, { notes.value = it }, label = { Text(stringResource(R.string.customer_notes)) })
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val updated = customer.copy(
                        name = name.value.trim(),
                        phone = phone.value.trim(),
                        address = address.value.trim(),
                        notes = notes.value.trim(),
                        updatedAt = System.currentTimeMillis()
                    )
                    CustomerRepository.updateCustomer(updated)
                    onCustomerUpdated(updated)
                },
                enabled = name.value.isNotBlank()
            ) { Text(stringResource(R.string.customer_save_changes)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}
