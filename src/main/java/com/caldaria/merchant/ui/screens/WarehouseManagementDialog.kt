/*
 * Renders a wide dialog for managing warehouses, with two stock display switches above the list,
 * and reads the list from WarehouseRepository's warehouses flow. The main composable owns all UI
 * state: which warehouse is being created, edited, disabled or deleted, a shared busy flag, and a
 * local display copy of the list that drag reordering rewrites. Each repository call sets busy
 * first, and its callback clears it, so controls that check busy stay locked until the result
 * arrives. Secondary dialogs appear whenever their state holder is non-null or true. The cards,
 * header, edit form and icon and switch helpers are stateless and report user actions back through
 * callbacks.
 */
package com.caldaria.merchant.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.R
import androidx.compose.runtime.MutableState
import android.content.Context
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.settings.OrderStockOutSettings
import com.caldaria.merchant.ui.settings.rememberShowOrderableStock
import com.caldaria.merchant.ui.settings.InventoryDisplaySettings
import com.caldaria.merchant.ui.components.hejiPainter
import androidx.annotation.DrawableRes
import androidx.compose.material3.Switch
import androidx.compose.ui.unit.Dp
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch

/**
 * Hosts the warehouse list and every confirm or edit dialog, and routes each action to
 * WarehouseRepository. onDismiss is only called from the outer dialog's dismiss request when not
 * busy, and from the header's close button.
 */
@Composable
fun WarehouseManagementDialog(onDismiss: () -> Unit) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Read through rememberShowOrderableStock, so the switch below shows whatever that state holds
    // rather than a local copy.
    val showOrderableStock by rememberShowOrderableStock()
    // Read from OrderStockOutSettings once, when first composed; after that, only the switch
    // handler changes it, writing both here and to the settings store.
    var stockOutOnOrder by remember {
        mutableStateOf(OrderStockOutSettings.isEnabled(context))
    }
    val scope = rememberCoroutineScope()
    val warehouses by WarehouseRepository.warehouses.collectAsState()
    // Non-null means the edit dialog is open for that warehouse; creating below opens the same
    // dialog with no target.
    val editing = remember { mutableStateOf<Warehouse?>(null) }
    val creating = remember { mutableStateOf(false) }
    // pendingDisable and pendingDelete each hold the warehouse whose confirmation dialog is
    // showing; null hides that dialog.
    val pendingDisable = remember { mutableStateOf<Warehouse?>(null) }
    val pendingDelete = remember { mutableStateOf<Warehouse?>(null) }
    // Shared lock: set before each repository call and cleared in its callback, and it disables
    // buttons, drag handles and dismissal while true.
    val busy = remember { mutableStateOf(false) }
    // Working copy of the list shown on screen; drag swaps rewrite it, and the repository list is
    // copied back in when no drag is running.
    val displayWarehouses = remember { mutableStateOf(warehouses) }
    // Id of the warehouse being dragged, or null; matching on id rather than index keeps the
    // highlight on the right card after swaps.
    val draggingId = remember { mutableStateOf<String?>(null) }
    // Vertical pixels dragged since the last swap; it resets to 0 at drag start and end and loses
    // one threshold per swap.
    val dragOffset = remember { mutableStateOf(0f) }

    // Runs again whenever the repository list changes, but leaves the working copy alone mid-drag
    // so a new emission cannot undo swaps the user is making.
    LaunchedEffect(warehouses) {
        if (draggingId.value == null) {
            displayWarehouses.value = warehouses
        }
    }

    // Used only by the delete flow, which wants a toast for both success and failure.
    fun report(result: Result<Unit>, successMessage: String) =
        warehouseManagementDialogReport(context, busy, result, successMessage)

    // usePlatformDefaultWidth is off so the card's own 94% width applies instead of the platform
    // dialog width.
    Dialog(
        onDismissRequest = {
            if (!busy.value) onDismiss()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = 700.dp),
            shape = RoundedCornerShape(30.dp),
            colors = CardDefaults.cardColors(containerColor = colors.pageBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 16.dp),
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Counts come from the repository list, not the drag copy; reordering changes
                // neither number.
                WarehouseManagementHeader(
                    enabledCount = warehouses.count { it.enabled },
                    totalCount = warehouses.size,
                    onClose = onDismiss,
                )

                // weight with fill = false lets this section shrink to its content but never grow
                // past the space left under the header inside the 700 dp cap, so the header stays
                // put while this part scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // 显示设置
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        SettingsSwitchItem(
                            icon = R.drawable.heji_utility_eye,
                            title = appString(R.string.show_orderable_stock),
                            subtitle = appString(R.string.show_orderable_stock_summary),
                            checked = showOrderableStock,
                            onCheckedChange = { InventoryDisplaySettings.setShowOrderableStock(context, it) },
                        )
                        SettingsSwitchItem(
                            icon = R.drawable.heji_utility_arrow_down,
                            title = appString(R.string.deduct_stock_on_order_create),
                            subtitle = appString(R.string.deduct_stock_on_order_create_summary),
                            checked = stockOutOnOrder,
                            onCheckedChange = {
                                stockOutOnOrder = it
                                OrderStockOutSettings.setEnabled(context, it)
                            },
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    appString(R.string.warehouse_management_title),
                                    color = colors.textPrimary,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Black,
                                )
                                Text(
                                    appString(R.string.warehouse_section_summary),
                                    color = colors.textTertiary,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                )
                            }
                            // Sets only creating, which opens WarehouseEditDialog with a null
                            // warehouse, meaning a new one.
                            TextButton(
                                enabled = !busy.value,
                                onClick = { creating.value = true },
                            ) {
                                HejiUtilityIcon(R.drawable.heji_utility_plus, colors.primary, 13.dp)
                                Spacer(Modifier.width(3.dp))
                                Text(appString(R.string.warehouse_add), fontSize = 11.sp)
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Rows are keyed by warehouse id, so a dragged row keeps its card
                            // (and its running gesture) when a swap moves it.
                            displayWarehouses.value.forEachIndexed { index, warehouse ->
                                key(warehouse.id) {
                                // The index passed in is the position in the working copy, so the
                                // "#NN" label follows a row as it is dragged.
                                WarehouseManagementCard(
                                    index = index,
                                    warehouse = warehouse,
                                    isDragging = draggingId.value == warehouse.id,
                                    busy = busy.value,
                                    onEdit = { editing.value = warehouse },
                                    onDisable = { pendingDisable.value = warehouse },
                                    onDelete = { pendingDelete.value = warehouse },
                                    dragHandleModifier = Modifier.pointerInput(warehouse.id, busy.value) {
                                        // The keys include busy. A change reinstalls the detector
                                        // (ending any drag); the index is looked up on each move.
                                        // While busy, no detector is installed and the handle
                                        // ignores drags.
                                        if (busy.value) return@pointerInput
                                        // The drag starts only after a long press, so a plain
                                        // touch on the handle does nothing.
                                        detectDragGesturesAfterLongPress(
                                            onDragStart = {
                                                draggingId.value = warehouse.id
                                                dragOffset.value = 0f
                                            },
                                            onDragEnd = {
                                                draggingId.value = null
                                                dragOffset.value = 0f
                                                if (!busy.value) {
                                                    // The order is saved on every drag end, even one
                                                    // with no swap, and the whole working list is sent
                                                    // with its renumbered sortOrder values.
                                                    busy.value = true
                                                    scope.launch {
                                                        // On failure only a toast is shown; the working copy
                                                        // keeps the dragged order until the repository list
                                                        // changes again.
                                                        WarehouseRepository.updateWarehouseOrder(displayWarehouses.value) {
                                                            busy.value = false
                                                            if (it.isFailure) {
                                                                Toast.makeText(
                                                                    context,
                                                                    it.exceptionOrNull()?.message
                                                                        ?: appString(R.string.warehouse_sort_failed),
                                                                    Toast.LENGTH_LONG,
                                                                ).show()
                                                            }
                                                        }
                                                    }
                                                }
                                            },
                                            onDragCancel = {
                                                draggingId.value = null
                                                dragOffset.value = 0f
                                                displayWarehouses.value = warehouses
                                            },
                                        ) { _, dragAmount ->
                                            val index = displayWarehouses.value.indexOfFirst { it.id == warehouse.id }
                                            // Positive y means downward, so a positive total moves
                                            // the row toward the end of the list.
                                            dragOffset.value += dragAmount.y
                                            // Converted with the current density; at a density of
                                            // 2 this is 188 px.
                                            val threshold = 94.dp.toPx()
                                            // Each swap moves the row one place. Example at
                                            // density 2: a total of 200 px passes 188, so the row
                                            // swaps down and 12 px carry over toward the next
                                            // swap. The lastIndex check stops the last row from
                                            // moving further down.
                                            if (dragOffset.value > threshold &&
                                                index < displayWarehouses.value.lastIndex
                                            ) {
                                                val list =
                                                    displayWarehouses.value.toMutableList()
                                                // Removes, then reinserts one slot later in the
                                                // shortened list. Dragging A in [A, B, C]:
                                                // removeAt(0) gives [B, C], then add(1, A) gives [B,
                                                // A, C].
                                                list.add(index + 1, list.removeAt(index))
                                                displayWarehouses.value =
                                                    normalizeWarehouseOrder(list)
                                                // Subtracting instead of zeroing keeps the extra
                                                // distance, so a fast drag can cross several rows
                                                // over successive moves.
                                                dragOffset.value -= threshold
                                            } else if (dragOffset.value < -threshold &&
                                                index > 0
                                            ) {
                                                val list =
                                                    displayWarehouses.value.toMutableList()
                                                // Mirrors the downward case. Dragging C in [A, B,
                                                // C]: removeAt(2) gives [A, B], then add(1, C) gives
                                                // [A, C, B]; index > 0 stops the first row from
                                                // moving up.
                                                list.add(index - 1, list.removeAt(index))
                                                displayWarehouses.value =
                                                    normalizeWarehouseOrder(list)
                                                dragOffset.value += threshold
                                            }
                                        }
                                    },
                                )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // One dialog serves both create and edit; target is null exactly when creating.
    if (creating.value || editing.value != null) {
        val target = editing.value
        WarehouseEditDialog(
            warehouse = target,
            onDismiss = {
                creating.value = false
                editing.value = null
            },
            onSave = { name, address, remark ->
                if (busy.value) return@WarehouseEditDialog
                busy.value = true
                scope.launch {
                    // warehouseId comes from editing at save time, so it is null for a new
                    // warehouse, and a new warehouse is sent with enabled = true.
                    WarehouseRepository.updateWarehouse(
                        warehouseId = editing.value?.id,
                        name = name,
                        address = address,
                        remark = remark,
                        enabled = editing.value?.enabled ?: true,
                    ) {
                        // On success both flags clear and the dialog closes; on failure it stays
                        // open with the typed values so the user can retry.
                        busy.value = false
                        if (it.isSuccess) {
                            creating.value = false
                            editing.value = null
                        } else {
                            Toast.makeText(
                                context,
                                it.exceptionOrNull()?.message ?: appString(R.string.warehouse_action_failed),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            },
            onSetDefault = target?.takeIf { !it.isDefault }?.let { selected ->
                {
                    busy.value = true
                    scope.launch {
                        // Sends the warehouse's stored name, address and remark, not the text
                        // currently in the form fields.
                        WarehouseRepository.updateWarehouse(
                            warehouseId = selected.id,
                            name = selected.name,
                            address = selected.address,
                            remark = selected.remark,
                            enabled = selected.enabled,
                            isDefault = true,
                        ) {
                            // Clearing editing is enough to close the dialog here, because
                            // creating is false whenever a target is being edited.
                            busy.value = false
                            if (it.isSuccess) {
                                editing.value = null
                            } else {
                                Toast.makeText(
                                    context,
                                    it.exceptionOrNull()?.message ?: appString(R.string.warehouse_action_failed),
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        }
                    }
                }
            },
        )
    }

    // Shown while a warehouse is waiting for disable confirmation.
    pendingDisable.value?.let { warehouse ->
        AlertDialog(
            onDismissRequest = { pendingDisable.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            // Disabling also sends isDefault = false.
                            WarehouseRepository.updateWarehouse(
                                warehouseId = warehouse.id,
                                name = warehouse.name,
                                address = warehouse.address,
                                remark = warehouse.remark,
                                enabled = false,
                                isDefault = false,
                            ) {
                                // The confirmation closes whether or not the call worked; only a
                                // failure gets a toast.
                                busy.value = false
                                pendingDisable.value = null
                                if (it.isFailure) {
                                    Toast.makeText(
                                        context,
                                        it.exceptionOrNull()?.message
                                            ?: appString(R.string.warehouse_action_failed),
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.error),
                ) { Text(appString(R.string.warehouse_disable)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDisable.value = null }) {
                    Text(appString(R.string.cancel))
                }
            },
            icon = { HejiUtilityIcon(R.drawable.heji_utility_info, AppTheme.colors.error, 22.dp) },
            title = {
                Text(
                    appString(R.string.warehouse_disable_title, warehouse.name),
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    appString(R.string.warehouse_disable_message),
                    color = colors.textSecondary,
                )
            },
            shape = RoundedCornerShape(24.dp),
        )
    }

    // Unlike the disable prompt, this one cannot be dismissed while the delete is running.
    pendingDelete.value?.let { warehouse ->
        AlertDialog(
            onDismissRequest = {
                if (!busy.value) pendingDelete.value = null
            },
            confirmButton = {
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            // report clears busy and toasts both outcomes; the prompt closes only
                            // on success, so after a failure it stays up for a retry.
                            WarehouseRepository.deleteWarehouse(warehouse.id) {
                                report(it, appString(R.string.warehouse_deleted))
                                if (it.isSuccess) {
                                    pendingDelete.value = null
                                }
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.error),
                ) { Text(appString(R.string.delete_warehouse)) }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = { pendingDelete.value = null },
                ) { Text(appString(R.string.cancel)) }
            },
            icon = { HejiUtilityIcon(R.drawable.heji_utility_trash_x, AppTheme.colors.error, 22.dp) },
            title = {
                Text(
                    appString(R.string.warehouse_delete_title, warehouse.name),
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    appString(R.string.warehouse_delete_message),
                    color = colors.textSecondary,
                )
            },
            shape = RoundedCornerShape(24.dp),
        )
    }
}

/**
 * Top bar of the dialog: icon, title, an enabled/total summary string, and a close button that
 * calls onClose with no busy check.
 */
@Composable
private fun WarehouseManagementHeader(
    enabledCount: Int,
    totalCount: Int,
    onClose: () -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 18.dp, end = 12.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            shape = RoundedCornerShape(15.dp),
            color = colors.primary.copy(alpha = 0.10f),
        ) {
            Box(modifier = Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                HejiUtilityIcon(R.drawable.heji_utility_warehouse, AppTheme.colors.primary, 18.dp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                appString(R.string.inventory_display_settings),
                color = colors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                appString(R.string.warehouse_enabled_summary, enabledCount, totalCount),
                color = colors.textTertiary,
                fontSize = 12.sp,
            )
        }
        Surface(shape = CircleShape, color = colors.surfaceBackground) {
            IconButton(onClick = onClose, modifier = Modifier.size(42.dp)) {
                HejiUtilityIcon(R.drawable.heji_utility_close, AppTheme.colors.textSecondary, 17.dp)
            }
        }
    }
}

/**
 * One warehouse row. Its status colour, tags and available actions depend on the isDefault and
 * enabled flags. Drag behaviour comes from outside through dragHandleModifier, and the row only
 * reflects it through isDragging.
 */
@Composable
private fun WarehouseManagementCard(
    index: Int,
    warehouse: Warehouse,
    isDragging: Boolean,
    busy: Boolean,
    onEdit: () -> Unit,
    onDisable: () -> Unit,
    onDelete: () -> Unit,
    dragHandleModifier: Modifier,
) {
    val colors = AppTheme.colors
    // Order matters: a disabled warehouse is grey even if it is the default, and only enabled
    // non-defaults get the success colour.
    val statusColor: Color = when {
        !warehouse.enabled -> colors.textTertiary
        warehouse.isDefault -> colors.primary
        else -> colors.success
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isDragging) colors.primary.copy(alpha = 0.055f) else colors.cardBackground,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            1.dp,
            if (isDragging) colors.primary.copy(alpha = 0.48f) else colors.divider.copy(alpha = 0.65f),
        ),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Surface(
                    shape = RoundedCornerShape(15.dp),
                    color = statusColor.copy(alpha = 0.10f),
                ) {
                    Box(modifier = Modifier.size(35.dp), contentAlignment = Alignment.Center) {
                        // Color.Unspecified keeps the drawable's own colours instead of tinting
                        // it.
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_warehouse),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.Unspecified,
                        )
                    }
                }
                Spacer(Modifier.size(4.dp))
                // Pads the one-based position to two digits: index 0 gives "#01", index 9 gives
                // "#10", and index 99 gives "#100" with no truncation.
                Text(
                    "#${(index + 1).toString().padStart(2, '0')}",
                    color = statusColor,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        warehouse.name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = if (warehouse.enabled) colors.textPrimary else colors.textTertiary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // isDefault is checked first, so a default warehouse shows the main tag rather
                    // than the disabled tag.
                    if (warehouse.isDefault) {
                        Spacer(Modifier.width(7.dp))
                        WarehouseTag(appString(R.string.warehouse_main), colors.primary)
                    } else if (!warehouse.enabled) {
                        Spacer(Modifier.width(7.dp))
                        WarehouseTag(appString(R.string.warehouse_disabled), colors.textTertiary)
                    }
                }
                Spacer(Modifier.size(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_location),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.Unspecified,
                    )
                    Spacer(Modifier.width(5.dp))
                    // A null or blank address shows the "not set" text instead.
                    Text(
                        warehouse.address?.takeIf { it.isNotBlank() }
                            ?: appString(R.string.warehouse_address_not_set),
                        modifier = Modifier.weight(1f),
                        color = colors.textTertiary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Shown only when non-blank; the 23 dp start padding equals the 18 dp location
                // icon plus the 5 dp spacer, so the remark lines up with the address text.
                warehouse.remark?.takeIf { it.isNotBlank() }?.let { remark ->
                    Text(
                        remark,
                        modifier = Modifier.padding(start = 23.dp, top = 3.dp),
                        color = colors.textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The default warehouse gets no handle and cannot be dragged itself, though swaps by
            // other rows can still move it.
            if (!warehouse.isDefault) {
                Surface(
                    modifier = Modifier
                        .size(36.dp)
                        .then(dragHandleModifier),
                    shape = CircleShape,
                    color = if (isDragging) colors.primary.copy(alpha = 0.12f) else Color.Transparent,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        HejiUtilityIcon(
                            if (isDragging) R.drawable.heji_utility_arrows_up_down else R.drawable.heji_utility_drag_handle,
                            if (isDragging) colors.primary else colors.textTertiary,
                            15.dp,
                        )
                    }
                }
            }
            // Edit is the only action a default warehouse gets.
            IconButton(onClick = onEdit, modifier = Modifier.size(39.dp), enabled = !busy) {
                HejiUtilityIcon(R.drawable.heji_utility_edit, AppTheme.colors.textSecondary, 14.dp)
            }
            // A non-default warehouse must be disabled before it offers delete; an enabled one
            // shows Disable, a disabled one shows the trash button.
            if (!warehouse.isDefault && warehouse.enabled) {
                TextButton(
                    onClick = onDisable,
                    enabled = !busy,
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 5.dp, vertical = 0.dp),
                ) {
                    Text(appString(R.string.warehouse_disable), color = colors.error, fontSize = 11.sp)
                }
            } else if (!warehouse.isDefault) {
                IconButton(onClick = onDelete, modifier = Modifier.size(39.dp), enabled = !busy) {
                    HejiUtilityIcon(R.drawable.heji_utility_trash_x, AppTheme.colors.error.copy(alpha = 0.72f), 14.dp)
                }
            }
        }
    }
}

/**
 * Small pill label with a faint fill and bold text, both in the given colour.
 */
@Composable
private fun WarehouseTag(text: String, color: Color) {
    Surface(
        shape = RoundedCornerShape(7.dp),
        color = color.copy(alpha = 0.10f),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = color,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Form for a new warehouse (warehouse == null) or an existing one. It keeps its own field state
 * and hands trimmed values to onSave; onSetDefault, when non-null, adds a set-default button.
 */
@Composable
private fun WarehouseEditDialog(
    warehouse: Warehouse?,
    onDismiss: () -> Unit,
    onSave: (name: String, address: String, remark: String) -> Unit,
    onSetDefault: (() -> Unit)?,
) {
    val colors = AppTheme.colors
    // Keyed on the warehouse id, so switching target or going from edit to create starts from
    // fresh values; create starts with empty fields.
    val name = remember(warehouse?.id) { mutableStateOf(warehouse?.name ?: "") }
    val address = remember(warehouse?.id) { mutableStateOf(warehouse?.address ?: "") }
    val remark = remember(warehouse?.id) { mutableStateOf(warehouse?.remark ?: "") }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = 650.dp),
            shape = RoundedCornerShape(28.dp),
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 16.dp),
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = CircleShape, color = colors.primary.copy(alpha = 0.10f)) {
                        Box(modifier = Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                            HejiUtilityIcon(R.drawable.heji_utility_warehouse, colors.primary, 18.dp)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(
                        appString(if (warehouse == null) R.string.warehouse_add else R.string.warehouse_edit),
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                    IconButton(onClick = onDismiss) {
                        HejiUtilityIcon(R.drawable.heji_utility_close, colors.textSecondary, 17.dp)
                    }
                }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appString(R.string.warehouse_name_required)) },
                    leadingIcon = { HejiUtilityIcon(R.drawable.heji_utility_warehouse, colors.textSecondary, 13.dp) },
                    singleLine = true,
                    shape = RoundedCornerShape(15.dp),
                )
                OutlinedTextField(
                    value = address.value,
                    onValueChange = { address.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appString(R.string.warehouse_address_required)) },
                    leadingIcon = { HejiUtilityIcon(R.drawable.heji_utility_location, colors.textSecondary, 13.dp) },
                    singleLine = true,
                    shape = RoundedCornerShape(15.dp),
                )
                OutlinedTextField(
                    value = remark.value,
                    onValueChange = { remark.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appString(R.string.warehouse_remark_optional)) },
                    leadingIcon = { HejiUtilityIcon(R.drawable.heji_utility_edit, colors.textSecondary, 13.dp) },
                    singleLine = false,
                    minLines = 4,
                    maxLines = 5,
                    shape = RoundedCornerShape(15.dp),
                )
                // The button appears only when a callback is supplied.
                onSetDefault?.let {
                    OutlinedButton(
                        onClick = it,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        HejiUtilityIcon(R.drawable.heji_utility_star, colors.primary, 14.dp)
                        Spacer(Modifier.width(5.dp))
                        Text(appString(R.string.warehouse_set_default))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text(appString(R.string.cancel)) }
                    // Values are trimmed before saving, and saving needs a non-blank name and
                    // address. Example: "  North  " is saved as "North", while an address of only
                    // spaces keeps the button disabled. The remark may be empty.
                    Button(
                        onClick = { onSave(name.value.trim(), address.value.trim(), remark.value.trim()) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        enabled = name.value.isNotBlank() && address.value.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.primary,
                            disabledContainerColor = colors.primary.copy(alpha = 0.35f),
                        ),
                    ) { Text(appString(R.string.save)) }
                }
            }
        }
    }
}

// Positions become the sort order, so the saved order is the order shown.
private fun normalizeWarehouseOrder(list: List<Warehouse>): List<Warehouse> =
    list.mapIndexed { index, warehouse -> warehouse.copy(sortOrder = index) }

/**
 * Draws a drawable through hejiPainter, tinted and sized as a square; the null content description
 * makes it decorative.
 */
@Composable
private fun HejiUtilityIcon(@DrawableRes id: Int, tint: Color, size: Dp) {
    Icon(hejiPainter(id), contentDescription = null, tint = tint, modifier = Modifier.size(size))
}

/**
 * Stateless labelled switch: the caller owns checked and must update it in onCheckedChange for the
 * switch to move.
 */
@Composable
private fun SettingsSwitchItem(
    @DrawableRes icon: Int,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HejiUtilityIcon(icon, colors.primary, 18.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, color = colors.textPrimary)
            Text(subtitle, fontSize = 11.sp, color = colors.textSecondary)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

// Clears the busy flag and toasts either the success text or the failure reason.
internal fun warehouseManagementDialogReport(
    context: Context,
    busy: MutableState<Boolean>,
    result: Result<Unit>,
    successMessage: String,
) {
    // busy is cleared before the toast, so controls unlock whatever the outcome.
    busy.value = false
    Toast.makeText(
        context,
        result.fold(
            onSuccess = { successMessage },
            onFailure = { it.message ?: appString(R.string.warehouse_action_failed) },
        ),
        Toast.LENGTH_LONG,
    ).show()
}

/**
 * Forwards its arguments unchanged, so it behaves exactly like warehouseManagementDialogReport.
 */
internal fun reportWarehouseResult(context: Context, busy: MutableState<Boolean>, result: Result<Unit>, successMessage: String) =
    warehouseManagementDialogReport(context, busy, result, successMessage)

/**
 * Assigning null clears the held warehouse; the disabling and deleting setters below work the same
 * way on their own state.
 */
internal fun setEditingWarehouse(editing: MutableState<Warehouse?>, warehouse: Warehouse?) {
    editing.value = warehouse
}

internal fun setDisablingWarehouse(disabling: MutableState<Warehouse?>, warehouse: Warehouse?) {
    disabling.value = warehouse
}

internal fun setDeletingWarehouse(deleting: MutableState<Warehouse?>, warehouse: Warehouse?) {
    deleting.value = warehouse
}
