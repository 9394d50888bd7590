/*
 * Loads one order by id into local editable state, lets the user change the customer fields, item
 * quantities and prices, and the remarks, and writes a changed copy of the order back on save.
 * Loading runs in a LaunchedEffect that fills the text states and a snapshot list of items. Until
 * it finishes, only a spinner shows, and when the id finds nothing an empty message shows. Each
 * EditOrderItemRow keeps its own raw text and reports every parsable edit upward as a new
 * OrderItem. That item replaces the entry at its index, and so feeds the running total and the
 * save check.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Edits an order: customer name, phone and address, each item's quantity and price (an item can be
 * removed while at least one stays), and the remarks. Saving goes through updateOrderAndSync like
 * every change on the order detail screen, then returns to it.
 */
@Composable
fun EditOrderScreen(navController: NavController?, orderId: String) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // order stays null both while loading and when the id matches nothing; loaded is what tells
    // these two cases apart.
    var order by remember { mutableStateOf<Order?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var customerName by remember { mutableStateOf("") }
    var customerPhone by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var remarks by remember { mutableStateOf("") }
    // A snapshot state list, so replacing or removing an entry recomposes the rows, the item count
    // and the total.
    val items = remember { mutableStateListOf<OrderItem>() }

    // Keyed on orderId, so the fields reload only when the id changes, not on every recomposition;
    // a reload overwrites any unsaved edits.
    LaunchedEffect(orderId) {
        val found = OrderRepository.getOrderById(orderId)
        order = found
        if (found != null) {
            customerName = found.customerName
            customerPhone = found.customerPhone
            address = found.address
            remarks = found.remarks
            // Clearing first keeps a second load from appending another copy of the items.
            items.clear()
            items.addAll(found.items)
        }
        // Set after the lookup whether it found anything, so a missing order switches from the
        // spinner to the empty message instead of spinning forever.
        loaded = true
    }

    // Copied into a local val so the non-null smart cast holds for the rest of the body and inside
    // the save lambda.
    val current = order
    if (current == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (loaded) Text(stringResource(R.string.orders_empty)) else CircularProgressIndicator()
        }
        return
    }

    // The total is the sum of the items' subTotal fields, which the rows recompute on each parsed
    // edit; e.g. items of 2 × 4.5 and 1 × 10.0 give 9.0 + 10.0 = 19.0.
    val total = items.sumOf { it.subTotal }
    // Saving needs a non-blank name, at least one item, and every item with a quantity above zero
    // and a price of zero or more; a quantity of 0 or a name of only spaces disables the button.
    val canSave = customerName.isNotBlank() && items.isNotEmpty() && items.all { it.quantity > 0.0 && it.price >= 0.0 }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.pageBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { navController?.navigateUp() }) { Text(stringResource(R.string.common_back)) }
            Spacer(Modifier.width(8.dp))
            Text(current.orderNumber, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // createdAt is epoch milliseconds, formatted in the device's locale and time zone.
        Text(
            stringResource(R.string.edit_order_create_time) + "：" +
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(current.createdAt)),
            color = colors.textSecondary,
            fontSize = 13.sp
        )

        Surface(shape = RoundedCornerShape(20.dp), color = colors.cardBackground) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(customerName, { customerName = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.delivery_customer_name)) }, singleLine = true)
                OutlinedTextField(customerPhone, { customerPhone = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.delivery_customer_phone)) }, singleLine = true)
                OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.delivery_customer_address)) })
            }
        }

        Surface(shape = RoundedCornerShape(20.dp), color = colors.cardBackground) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.edit_order_items_count, items.size), color = colors.primary, fontWeight = FontWeight.SemiBold)
                // Removal is offered only while more than one item remains, so the list cannot be
                // emptied from this screen.
                items.forEachIndexed { index, item ->
                    EditOrderItemRow(
                        item = item,
                        canRemove = items.size > 1,
                        onChange = { items[index] = it },
                        onRemove = { items.removeAt(index) }
                    )
                }
                Text(
                    stringResource(R.string.edit_order_total) + "：¥" + "%.2f".format(total),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        OutlinedTextField(
            value = remarks,
            onValueChange = { remarks = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.edit_order_remark_hint)) },
            minLines = 2
        )

        // The text fields are trimmed only here, at save time, and totalAmount is replaced by the
        // total of the edited items. The items are copied out of the state list, so later changes
        // to the list do not reach the saved order. The screen goes back right after handing off
        // the update, without waiting for it.
        Button(
            onClick = {
                val updated = current.copy(
                    customerName = customerName.trim(),
                    customerPhone = customerPhone.trim(),
                    address = address.trim(),
                    items = items.toList(),
                    totalAmount = total,
                    remarks = remarks.trim()
                )
                updateOrderAndSync(context, scope, updated, "编辑订单")
                navController?.navigateUp()
            },
            enabled = canSave,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
        ) {
            Text(stringResource(R.string.save))
        }
    }
}

/**
 * Edits one item's quantity and price as free text and sends each parsable change back through
 * onChange, with subTotal recomputed from the other field's current value.
 */
@Composable
private fun EditOrderItemRow(
    item: OrderItem,
    canRemove: Boolean,
    onChange: (OrderItem) -> Unit,
    onRemove: () -> Unit
) {
    val colors = AppTheme.colors
    // Whole quantities are shown without a decimal part: 3.0 becomes "3", while 2.5 stays "2.5".
    // The state is keyed on item.id, so the text survives the item copies sent back on each
    // keystroke. It is rebuilt when a removal shifts a different item into this row's position.
    var quantityText by remember(item.id) { mutableStateOf(item.quantity.let { if (it == it.toLong().toDouble()) it.toLong().toString() else it.toString() }) }
    // The price keeps Double.toString form, so 12.0 shows as "12.0".
    var priceText by remember(item.id) { mutableStateOf(item.price.toString()) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.productName, modifier = Modifier.weight(1f), color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            if (canRemove) {
                IconButton(onClick = onRemove, content = deleteIconContent)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Text that does not parse as a number, such as "" or "abc", only updates the field.
            // The item keeps its last parsed quantity, and that is what gets saved. A parsed value
            // sets subTotal from the item's current price; e.g. price 4.5 and text "3" give 13.5.
            OutlinedTextField(
                value = quantityText,
                onValueChange = { text ->
                    quantityText = text
                    text.toDoubleOrNull()?.let { onChange(item.copy(quantity = it, subTotal = item.price * it)) }
                },
                modifier = Modifier.weight(1f),
                label = { Text(item.unit) },
                singleLine = true
            )
            // Mirrors the quantity field: a parsed price sets price and subTotal = price ×
            // quantity, e.g. "2" with quantity 5.0 gives 10.0, while unparsable text leaves the
            // item unchanged.
            OutlinedTextField(
                value = priceText,
                onValueChange = { text ->
                    priceText = text
                    text.toDoubleOrNull()?.let { onChange(item.copy(price = it, subTotal = it * item.quantity)) }
                },
                modifier = Modifier.weight(1f),
                label = { Text("¥") },
                singleLine = true
            )
        }
    }
}
