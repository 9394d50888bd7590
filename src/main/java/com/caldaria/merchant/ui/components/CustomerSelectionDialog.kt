/*
 * Lets the user pick a customer in a modal dialog. CustomerSelectionDialog resolves the business
 * scope, the search text and the search results, then hands them with callbacks to
 * CustomerSelectionContent, which draws the card, the search field and a lazy list built from the
 * query, a fixed walk-in customer and the matches. Typed text flows up through onSearchQueryChange
 * into the scoped local text and, when given, the caller's callback, while a chosen customer
 * leaves through onCustomerSelected. A create-customer dialog sits on top while its flag is set.
 * searchQueryMatchesWalkIn tests a query against the walk-in entry's names.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.state.rememberBusinessScope
import com.caldaria.merchant.ui.state.rememberCustomerSearch
import com.caldaria.merchant.ui.state.rememberScopedSearchText
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

/**
 * When savedSearchQuery is non-null it wins over the scoped local text, so the field only changes
 * if the caller feeds the new value back from onSearchQueryChange; when it is null, the local text
 * alone drives the search.
 */
@Composable
fun CustomerSelectionDialog(
    onDismiss: () -> Unit,
    onCustomerSelected: (Customer) -> Unit,
    savedSearchQuery: String? = null,
    onSearchQueryChange: ((String) -> Unit)? = null
) {
    val scope = rememberBusinessScope()
    val localQuery = rememberScopedSearchText(scope)
    val searchQuery = savedSearchQuery ?: localQuery.value
    val searchResult = rememberCustomerSearch(searchQuery = searchQuery, scope = scope)
    val customers = searchResult.customers
    // Keying on scope.key throws away the remembered scroll position whenever that key changes, so
    // a different scope opens the list at the top instead of at the old offset.
    val listState = key(scope.key) { rememberLazyListState() }
    var showCreateCustomerDialog by remember { mutableStateOf(false) }
    val recent = searchResult.recent
    // Remembered against localQuery and the callback so the lambda stays the same instance across
    // recompositions and is rebuilt only when either changes; the local text is written first,
    // then the caller is told.
    val onQueryChange = remember(localQuery, onSearchQueryChange) {
        { query: String ->
            localQuery.value = query
            onSearchQueryChange?.invoke(query)
            // The safe call yields Unit?, so without this trailing Unit the lambda would be
            // inferred as (String) -> Unit? and would not fit the (String) -> Unit parameter.
            Unit
        }
    }
    // No keys are needed because the lambda only writes the delegated state, which stays the same
    // object for the life of this composition.
    val onCreateCustomer = remember { { showCreateCustomerDialog = true } }

    CustomerSelectionContent(
        searchQuery = searchQuery,
        customers = customers,
        recentCustomers = recent,
        onSearchQueryChange = onQueryChange,
        onCreateCustomer = onCreateCustomer,
        onCustomerSelected = onCustomerSelected,
        onDismiss = onDismiss,
        listState = listState
    )

    // Composed after the selection content, so the create dialog is shown over it for as long as
    // the flag stays true.
    if (showCreateCustomerDialog) {
        val onDismissCreate = remember { { showCreateCustomerDialog = false } }
        // Order matters: the flag is cleared, the new customer is reported, then the whole picker
        // is dismissed, so creating a customer both selects it and closes the selection dialog.
        val onCustomerCreated = remember(onCustomerSelected, onDismiss) {
            { customer: Customer ->
                showCreateCustomerDialog = false
                onCustomerSelected(customer)
                onDismiss()
            }
        }
        CreateCustomerDialog(
            onDismiss = onDismissCreate,
            onCustomerCreated = onCustomerCreated
        )
    }
}

/**
 * Stateless body: everything shown comes from parameters, and listState falls back to a freshly
 * remembered state when the caller passes none.
 */
@Composable
fun CustomerSelectionContent(
    searchQuery: String,
    customers: List<Customer>,
    recentCustomers: List<Customer>,
    onSearchQueryChange: (String) -> Unit,
    onCreateCustomer: () -> Unit,
    onCustomerSelected: (Customer) -> Unit,
    onDismiss: () -> Unit,
    listState: LazyListState = rememberLazyListState()
) {
    val colors = AppTheme.colors
    // The walk-in entry is a synthetic Customer with a fixed id and empty phone and address,
    // remembered once so the same instance reaches the list on every recomposition.
    val walkInCustomer = remember {
        Customer(
            id = "walk_in_customer",
            name = "散户",
            phone = "",
            address = ""
        )
    }

    Dialog(onDismissRequest = onDismiss) {
        // fillMaxHeight(0.85f) caps the card at 85% of the height available to the dialog, so a
        // long list scrolls inside the card rather than growing it.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            CustomerSelectionCardContent(
                colors = colors,
                searchQuery = searchQuery,
                onSearchQueryChange = onSearchQueryChange,
                onCreateCustomer = onCreateCustomer,
                customers = customers,
                listState = listState,
                onDismiss = onDismiss,
                walkInCustomer = walkInCustomer,
                onCustomerSelected = onCustomerSelected
            )
        }
    }
}

/**
 * A non-null subtitle replaces both the phone row and the address row; with a null subtitle, both
 * rows are filled from the customer's own fields.
 */
@Composable
fun CustomerListItem(customer: Customer, subtitle: String? = null, onClick: () -> Unit) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surfaceBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // 头像
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).background(colors.primary.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // A null or blank avatarUrl falls back to the bundled default icon; otherwise the
                // image loads asynchronously with a crossfade and is cropped to fill the 48dp
                // circle.
                if (!customer.avatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(customer.avatarUrl).crossfade(true).build(),
                        contentDescription = appString(R.string.auto_l10n_057b476cdc55),
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Color.Unspecified leaves the drawable's own colours untouched instead of
                    // tinting it with the content colour.
                    Icon(
                        painter = hejiPainter(R.drawable.heji_customer_avatar_default),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = Color.Unspecified
                    )
                }
            }
            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the text column all the width left after the avatar and spacer,
            // which is what lets the address ellipsize instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = customer.name,
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(4.dp))
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = colors.textSecondary,
                        fontSize = 13.sp
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(painter = hejiPainter(R.drawable.heji_utility_phone_brand), contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Unspecified)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(text = customer.phone, color = colors.textSecondary, fontSize = 14.sp)
                    }
                }
                // Adds the small gap only between the phone and address rows, which exist only
                // when there is no subtitle.
                if (subtitle == null) {
                    Spacer(modifier = Modifier.height(2.dp))
                }
                if (subtitle == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(painter = hejiPainter(R.drawable.heji_utility_location), contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.Unspecified)
                        Spacer(modifier = Modifier.width(4.dp))
                        // Only the address is limited to one line with an ellipsis; the phone text
                        // has no line limit.
                        Text(text = customer.address, color = colors.textSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * Trims first, then matches when the query is blank, is a substring of "散户" or "sanhu" ignoring
 * case, or equals "sh". Examples: "  san " trims to "san", which "sanhu" contains, so true; "SH"
 * is true; "hu" is true as a substring; "shan" is false, since it is neither a substring nor "sh".
 */
internal fun searchQueryMatchesWalkIn(query: String): Boolean {
    val trimmed = query.trim()
    return trimmed.isBlank() ||
        "散户".contains(trimmed, ignoreCase = true) ||
        "sanhu".contains(trimmed, ignoreCase = true) ||
        trimmed.equals("sh", ignoreCase = true)
}

/**
 * The selection card: title with close, the search field, then the walk-in row, the matching
 * customers and the create entry.
 */
@Composable
private fun CustomerSelectionCardContent(
    colors: AppColors,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onCreateCustomer: () -> Unit,
    customers: List<Customer>,
    listState: LazyListState,
    onDismiss: () -> Unit,
    walkInCustomer: Customer,
    onCustomerSelected: (Customer) -> Unit
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "选择客户",
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            androidx.compose.material3.TextButton(onClick = onDismiss) {
                Text(text = "关闭", color = colors.textSecondary)
            }
        }
        // The field holds no text of its own: it shows searchQuery as passed and sends each edit
        // up, so what is displayed changes only when a new query comes back down.
        androidx.compose.material3.OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("搜索姓名、电话或地址") },
            shape = RoundedCornerShape(12.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The rows come from CustomerListContent, which gets the query, the walk-in entry, the
        // matches and the select, dismiss and create callbacks. The shared listState keeps the
        // scroll position across recompositions.
        androidx.compose.foundation.lazy.LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            content = CustomerListContent(searchQuery, walkInCustomer, customers, onCustomerSelected, onDismiss, onCreateCustomer)
        )
    }
}

/** Last row of the list: opens the create-customer dialog. */
@Composable
internal fun CreateCustomerListButton(onCreateCustomer: () -> Unit) {
    // Fills the width so it lines up with the customer cards above it in the list.
    androidx.compose.material3.OutlinedButton(
        onClick = onCreateCustomer,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    ) {
        Text("新建客户")
    }
}
