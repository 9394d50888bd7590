/*
 * Renders the body of a dialog that moves a quantity of one product from a source warehouse to a
 * destination warehouse. All selection, text, busy and confirmation state is hoisted into
 * MutableState holders passed in by the caller, so this composable only reads and writes them. The
 * caller also supplies the stock figures (fromStock, toStock, projectedFrom, projectedTo) and
 * transferQuantity. The route preview and warnings are driven only by those inputs, not by parsing
 * the quantity text here. Pressing confirm either raises confirmNegativeState or launches a call
 * to WarehouseRepository.transferStock in the given scope, then calls onSuccess or shows a failure
 * toast.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card body of the warehouse transfer dialog: header, scrollable form and action buttons.
@Composable
internal fun ColumnScope.WarehouseTransferDialogContent(
    colors: AppColors,
    onDismiss: () -> Unit,
    fromIdState: MutableState<String?>,
    toIdState: MutableState<String?>,
    warehousesState: State<List<Warehouse>>,
    product: Product,
    transferQuantity: Int,
    fromWarehouse: Warehouse?,
    fromStock: Int,
    projectedFrom: Int,
    toWarehouse: Warehouse?,
    toStock: Int,
    projectedTo: Int,
    fromExpandedState: MutableState<Boolean>,
    toExpandedState: MutableState<Boolean>,
    quantityState: MutableState<String>,
    reasonState: MutableState<String>,
    noteState: MutableState<String>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    onSuccess: () -> Unit,
    context: Context,
    confirmNegativeState: MutableState<Boolean>,
) {
    // Outer column stacks three regions: a fixed header, a scrollable form and a fixed button row.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row with an icon badge, the title and hint, and a circular close button.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 18.dp, end = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(15.dp),
                color = colors.primary.copy(alpha = 0.1f),
            ) {
                Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.padding(10.dp))
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets the title block take the space left between the icon and the close
            // button, keeping the close button at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = appString(R.string.warehouse_transfer),
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = appString(R.string.warehouse_transfer_hint),
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                )
            }
            // WarehouseTransferCloseIcon receives onDismiss, so the close button and the Cancel
            // button share the same dismissal callback.
            Surface(shape = CircleShape, color = colors.surfaceBackground) {
                WarehouseTransferCloseIcon(onDismiss)
            }
        }
        // weight(1f, fill = false) lets the form shrink to the height left over after the header
        // and buttons, without forcing it to fill that space. verticalScroll then scrolls the form
        // when its content is taller, so the action buttons stay reachable.
        Column(
            modifier =
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Product summary card; it shows the caller-supplied transferQuantity, not the raw
            // text in quantityState.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = colors.cardBackground,
                border = BorderStroke(1.dp, colors.divider.copy(alpha = 0.65f)),
            ) {
                WarehouseTransferCardContent(
                    colors,
                    product,
                    transferQuantity
                )
            }
            Text(
                text = appString(R.string.warehouse_transfer_route),
                color = colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            // Route preview: the source node, an arrow, then the destination node, each taking
            // half of the leftover width.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Only the source node can be flagged, and only when its projected stock drops
                // below zero. For example, fromStock 5 and projectedFrom -3 shows a warning.
                WarehouseRouteNode(
                    label = appString(R.string.warehouse_transfer_from),
                    warehouse = fromWarehouse,
                    before = fromStock,
                    after = projectedFrom,
                    unit = product.unit,
                    isWarning = projectedFrom < 0,
                    modifier = Modifier.weight(1f),
                )
                Box(
                    modifier = Modifier.padding(horizontal = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Surface(shape = CircleShape, color = colors.primary.copy(alpha = 0.1f)) {
                        Icon(Icons.Default.ArrowForward, contentDescription = null, modifier = Modifier.padding(6.dp))
                    }
                }
                // isWarning is hard-coded false here, so a negative projectedTo is reported only
                // through the quantity field's supporting text.
                WarehouseRouteNode(
                    label = appString(R.string.warehouse_transfer_to),
                    warehouse = toWarehouse,
                    before = toStock,
                    after = projectedTo,
                    unit = product.unit,
                    isWarning = false,
                    modifier = Modifier.weight(1f),
                )
            }
            // Source choices are the enabled warehouses. Picking one is allowed to collide with
            // the current destination, and the handler below resolves that.
            WarehouseDropdown(
                label = appString(R.string.warehouse_from_required),
                selectedId = fromIdState.value,
                options = warehousesState.value.filter { it.enabled },
                expanded = fromExpandedState.value,
                onExpandedChange = { fromExpandedState.value = it },
                onSelect = { id ->
                    fromIdState.value = id
                    if (fromIdState.value == toIdState.value) {
                        // If the new source equals the destination, the destination moves to the
                        // first enabled warehouse with a different id. For example, with A, B and
                        // C enabled and destination B, choosing source B sets the destination to
                        // A. If no other enabled warehouse exists, the destination becomes null,
                        // which disables confirm.
                        toIdState.value = warehousesState.value.firstOrNull { it.enabled && it.id != id }?.id
                    }
                },
            )
            // Destination choices exclude the current source, so the destination list cannot offer
            // the warehouse already chosen as the source.
            WarehouseDropdown(
                label = appString(R.string.warehouse_to_required),
                selectedId = toIdState.value,
                options = warehousesState.value.filter { it.enabled && it.id != fromIdState.value },
                expanded = toExpandedState.value,
                onExpandedChange = { toExpandedState.value = it },
                onSelect = { toIdState.value = it },
            )
            // Only digits are kept, so "1a2" is stored as "12", and signs or decimal points cannot
            // be typed. Parsing to a number happens on confirm, not here.
            OutlinedTextField(
                value = quantityState.value,
                onValueChange = { value ->
                    quantityState.value = value.filter { it.isDigit() }
                },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(product.unit + " " + appString(R.string.warehouse_transfer_quantity))
                },
                leadingIcon = {
                    Icon(Icons.Default.Edit, contentDescription = null)
                },
                supportingText = {
                    val amount = "$transferQuantity ${product.unit}"
                    if (projectedFrom < 0) {
                        // The source warning takes precedence: if both projections are negative,
                        // only this message shows. "{0}" is replaced with the amount text, for
                        // example "8 kg".
                        Text(
                            appString(R.string.warehouse_transfer_from_negative)
                                .replace("{0}", amount),
                            color = colors.error,
                        )
                    } else if (projectedTo < 0) {
                        Text(
                            appString(R.string.warehouse_transfer_to_negative)
                                .replace("{0}", amount),
                            color = colors.error,
                        )
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(15.dp),
            )
            // Free-text reason, passed unchanged to the transfer call; it may be empty.
            OutlinedTextField(
                value = reasonState.value,
                onValueChange = { reasonState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(appString(R.string.warehouse_transfer_reason)) },
                singleLine = true,
                shape = RoundedCornerShape(15.dp),
            )
            // Optional multi-line note, shown as two to three visible lines, and also passed
            // unchanged to the transfer call.
            OutlinedTextField(
                value = noteState.value,
                onValueChange = { noteState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(appString(R.string.warehouse_transfer_note)) },
                singleLine = false,
                maxLines = 3,
                minLines = 2,
                shape = RoundedCornerShape(15.dp),
            )
        }
        // Fixed action row outside the scroll area; confirm is given 1.5 times the width of
        // Cancel.
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is disabled while a transfer is running, so the dialog cannot be dismissed
            // through it mid-request.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                enabled = !busyState.value,
                shape = RoundedCornerShape(15.dp),
            ) {
                Text(appString(R.string.cancel))
            }
            // The enabled flag checks transferQuantity, while the click handler re-parses
            // quantityState and repeats the busy and selection checks. Empty text or a number too
            // large for Int parses to null, which becomes 0 and is ignored.
            Button(
                onClick = {
                    val quantity = quantityState.value.toIntOrNull() ?: 0
                    if (!busyState.value && fromIdState.value != null && toIdState.value != null && quantity > 0) {
                        // Stock figures are recomputed from the parsed quantity rather than from
                        // the projected values. For example, fromStock 5 and quantity 8 gives -3,
                        // so only the confirmation flag is set and no transfer is launched. The
                        // destination check trips only if toStock is already negative enough that
                        // adding the quantity stays below zero.
                        if (fromStock - quantity < 0 || toStock + quantity < 0) {
                            confirmNegativeState.value = true
                        } else {
                            // busyState is set only inside the launched coroutine, so it becomes
                            // true once the coroutine starts running rather than at the moment of
                            // the click.
                            scope.launch {
                                busyState.value = true
                                // runCatching with getOrDefault(false) turns a thrown exception
                                // into the same false result as a reported failure, so both cases
                                // lead to the toast. The !! reads rely on the null checks made
                                // just before launch.
                                val success = runCatching {
                                    WarehouseRepository.transferStock(
                                        productId = product.id,
                                        fromWarehouseId = fromIdState.value!!,
                                        toWarehouseId = toIdState.value!!,
                                        quantity = quantity,
                                        reason = reasonState.value,
                                        note = noteState.value
                                    )
                                }.getOrDefault(false)
                                // Busy is cleared before either branch runs, so the buttons are
                                // enabled again whether the transfer succeeded or failed.
                                busyState.value = false
                                if (success) {
                                    onSuccess()
                                } else {
                                    // The failure text comes from context.getString, whereas the
                                    // rest of the screen uses appString.
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.warehouse_transfer_failed),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            }
                        }
                    }
                },
                modifier = Modifier.weight(1.5f),
                enabled = !busyState.value && fromIdState.value != null && toIdState.value != null && transferQuantity > 0,
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                contentPadding = PaddingValues(0.dp, 13.dp),
            ) {
                Text(appString(R.string.warehouse_transfer_confirm))
            }
        }
    }
}
