/*
 * Shows a modal dialog that moves a quantity of one product from one warehouse to another and
 * submits the move through WarehouseRepository.transfer. WarehouseTransferDialog collects the
 * repository's warehouse and stock flows. It keeps the chosen source, destination, quantity,
 * reason and note in remembered state and derives the before and after stock figures that two
 * WarehouseRouteNode cards display. Each side is picked with a WarehouseDropdown that offers only
 * enabled warehouses. If the first attempt fails with a message containing a specific marker text,
 * a confirmation dialog opens and resubmits with the confirm flag set; any other failure shows a
 * toast.
 */
package com.caldaria.merchant.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.rememberCoroutineScope
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.model.WarehouseTransferItem
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.R
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Calls onSuccess only after the repository reports success. Dismiss requests from outside the
 * dialog and from the close icon are ignored while a transfer is running.
 */
@Composable
fun WarehouseTransferDialog(
    product: Product,
    initialFromWarehouseId: String?,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    val c = AppTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val warehouses by WarehouseRepository.warehouses.collectAsState()
    val stocks by WarehouseRepository.stocks.collectAsState()
    // Keyed on the warehouse list and the initial id, so each new emission of warehouses resets
    // the source to the initial id or to the first enabled default warehouse. This discards a
    // source the user picked. With no match it stays null and the submit button stays disabled.
    var fromId by remember(warehouses, initialFromWarehouseId) {
        mutableStateOf(initialFromWarehouseId ?: warehouses.firstOrNull { it.isDefault && it.enabled }?.id)
    }
    // Keyed on fromId, so every source change, including one from the dropdown, recomputes the
    // destination as the first enabled warehouse other than the source. This discards the user's
    // earlier destination choice.
    var toId by remember(warehouses, fromId) {
        mutableStateOf(warehouses.firstOrNull { it.enabled && it.id != fromId }?.id)
    }
    // Raw field text. It only ever holds digits because of the filter in the quantity field.
    var quantity by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf(appString(R.string.warehouse_default_transfer_reason)) }
    var note by remember { mutableStateOf("") }
    var fromExpanded by remember { mutableStateOf(false) }
    var toExpanded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Set when an unconfirmed transfer fails with the marker message. It shows the confirmation
    // alert at the bottom of this function.
    var confirmNegative by remember { mutableStateOf(false) }
    val fromWarehouse = warehouses.firstOrNull { it.id == fromId }
    val toWarehouse = warehouses.firstOrNull { it.id == toId }
    // A missing stock record for this product and warehouse counts as 0, so an empty destination
    // shows 0 rather than nothing.
    val fromStock = stocks.firstOrNull { it.warehouseId == fromId && it.productId == product.id }?.stock ?: 0
    val toStock = stocks.firstOrNull { it.warehouseId == toId && it.productId == product.id }?.stock ?: 0
    // Empty text, zero, and digit strings too large for Int all give 0, because toIntOrNull
    // returns null on overflow. For example, quantity "12" with fromStock 5 gives fromAfter -7,
    // which turns on the source card's warning.
    val transferQty = quantity.toIntOrNull()?.takeIf { it > 0 } ?: 0
    val fromAfter = fromStock - transferQty
    val toAfter = toStock + transferQty

    // Returns without doing anything if either warehouse or a positive quantity is missing. It
    // sends the stock values from the current composition with the item and a fresh random UUID,
    // so a confirmed retry carries a different id from the first attempt.
    fun submit(confirm: Boolean = false) {
        val f = fromId ?: return
        val t = toId ?: return
        val qty = quantity.toIntOrNull()?.takeIf { it > 0 } ?: return
        busy = true
        scope.launch {
            val result = WarehouseRepository.transfer(
                UUID.randomUUID().toString(),
                f,
                t,
                listOf(WarehouseTransferItem(product.id, qty, fromStock, toStock)),
                reason,
                note,
                confirm
            )
            // Cleared before the result is inspected, so the button re-enables on both success and
            // failure.
            busy = false
            result.onSuccess { onSuccess() }
                .onFailure { e ->
                    if (e.message?.contains("库存不足") == true && !confirm) {
                        confirmNegative = true
                    } else {
                        // Shows the exception message when there is one, otherwise the generic
                        // failure string.
                        Toast.makeText(context, e.message ?: appString(R.string.warehouse_transfer_failed), Toast.LENGTH_LONG).show()
                    }
                }
        }
    }

    // Turning off the platform default width lets the card's 0.94 width fraction take effect.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(0.94f).heightIn(max = 720.dp),
            shape = RoundedCornerShape(30.dp),
            colors = CardDefaults.cardColors(containerColor = c.pageBackground),
            elevation = CardDefaults.cardElevation(16.dp)
        ) {
            // The column scrolls because the card's height is capped at 720dp while the fields,
            // especially a long multi-line note, can need more.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(appString(R.string.warehouse_action_transfer), color = c.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.height(4.dp))
                        Text(appString(R.string.warehouse_transfer_dialog_subtitle), color = c.textSecondary, fontSize = 12.sp)
                    }
                    IconButton(onClick = { if (!busy) onDismiss() }) {
                        Icon(Icons.Default.Close, contentDescription = appString(R.string.close), tint = c.textSecondary)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only the source can show a warning, when its projected stock drops below
                    // zero. The destination only ever gains stock, so it is passed false.
                    WarehouseRouteNode(
                        label = appString(R.string.from),
                        warehouse = fromWarehouse,
                        stock = fromStock,
                        projectedStock = fromAfter,
                        unit = product.unit,
                        warning = fromAfter < 0,
                        modifier = Modifier.weight(1f)
                    )
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(c.primary.copy(alpha = 0.10f))
                            .border(BorderStroke(1.dp, c.primary.copy(alpha = 0.22f)), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null, tint = c.primary, modifier = Modifier.size(18.dp))
                    }
                    WarehouseRouteNode(
                        label = appString(R.string.to),
                        warehouse = toWarehouse,
                        stock = toStock,
                        projectedStock = toAfter,
                        unit = product.unit,
                        warning = false,
                        modifier = Modifier.weight(1f)
                    )
                }
                // On a new source, the destination is moved off it if they now match. The remember
                // key on toId also recomputes the destination on every source change.
                WarehouseDropdown(appString(R.string.from), fromId, warehouses, fromExpanded, { fromExpanded = it }) {
                    fromId = it
                    if (toId == it) toId = warehouses.firstOrNull { w -> w.enabled && w.id != it }?.id
                }
                WarehouseDropdown(appString(R.string.to), toId, warehouses, toExpanded, { toExpanded = it }) { toId = it }
                // Non-digit characters are dropped, so a sign, decimal point or space can never be
                // entered. Negative and fractional quantities are therefore impossible here.
                OutlinedTextField(
                    value = quantity,
                    onValueChange = { quantity = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appString(R.string.warehouse_quantity_with_unit_format, product.unit)) },
                    singleLine = true,
                    shape = RoundedCornerShape(15.dp)
                )
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appString(R.string.reason)) },
                    singleLine = true,
                    shape = RoundedCornerShape(15.dp)
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appString(R.string.warehouse_notes)) },
                    shape = RoundedCornerShape(15.dp)
                )
                // Repeats submit's null and positive-quantity guards and also requires distinct
                // warehouses, a check that is made only here. busy blocks double submission while
                // a request runs.
                TextButton(
                    onClick = { submit() },
                    enabled = !busy && fromId != null && toId != null && fromId != toId && transferQty > 0,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    colors = ButtonDefaults.textButtonColors(containerColor = c.primary, contentColor = c.textOnPrimary),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = c.textOnPrimary, strokeWidth = 2.dp)
                    else Text(appString(R.string.confirm_transfer), fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }

    if (confirmNegative) {
        // The confirm action starts the retry with confirm set to true and then hides the alert.
        // The busy flag set by submit keeps the main dialog from being dismissed while the retry
        // runs.
        AlertDialog(
            onDismissRequest = { confirmNegative = false },
            confirmButton = {
                Button(
                    onClick = { submit(confirm = true); confirmNegative = false },
                    colors = ButtonDefaults.buttonColors(containerColor = c.error)
                ) { Text(appString(R.string.confirm_transfer)) }
            },
            dismissButton = { TextButton(onClick = { confirmNegative = false }) { Text(appString(R.string.cancel)) } },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(appString(R.string.confirm_transfer), fontWeight = FontWeight.Bold) },
            text = { Text(appString(R.string.warehouse_negative_transfer_message), color = c.textSecondary) },
            shape = RoundedCornerShape(24.dp)
        )
    }
}

/**
 * Draws one end of the transfer route: the label, the warehouse name or a prompt to select one,
 * and a line built from stock, projected stock and unit. With warning set, the background, border,
 * label and stock text switch to error tints.
 */
@Composable
private fun WarehouseRouteNode(
    label: String,
    warehouse: Warehouse?,
    stock: Int,
    projectedStock: Int,
    unit: String,
    warning: Boolean,
    modifier: Modifier = Modifier
) {
    val c = AppTheme.colors
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(17.dp),
        color = if (warning) c.error.copy(alpha = 0.07f) else c.cardBackground,
        border = BorderStroke(1.dp, if (warning) c.error.copy(alpha = 0.35f) else c.divider.copy(alpha = 0.65f))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(label, color = if (warning) c.error else c.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(4.dp))
            Text(
                warehouse?.name ?: appString(R.string.warehouse_select),
                color = c.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                appString(R.string.warehouse_transfer_stock_change, stock, projectedStock, unit),
                color = if (warning) c.error else c.textTertiary,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * Read-only field anchored to a menu of enabled warehouses. The field looks up the selected name
 * in the full list, so a disabled warehouse that is already selected still shows its name but
 * cannot be chosen again from the menu. An id not found in the list shows an empty field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WarehouseDropdown(
    label: String,
    selectedId: String?,
    warehouses: List<Warehouse>,
    expanded: Boolean,
    onExpanded: (Boolean) -> Unit,
    onSelect: (String) -> Unit
) {
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = onExpanded) {
        OutlinedTextField(
            value = warehouses.firstOrNull { it.id == selectedId }?.name.orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            leadingIcon = { Icon(Icons.Default.Home, contentDescription = null) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            shape = RoundedCornerShape(15.dp)
        )
        // Choosing an item reports its id through onSelect and then closes the menu. Dismissing
        // the menu only closes it and leaves the selection unchanged.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { onExpanded(false) }) {
            warehouses.filter { it.enabled }.forEach { warehouse ->
                DropdownMenuItem(text = { Text(warehouse.name) }, onClick = { onSelect(warehouse.id); onExpanded(false) })
            }
        }
    }
}
