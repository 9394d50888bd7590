/*
 * Renders one row of the lazy warehouse list as a WarehouseManagementCard for the given index,
 * wired to the shared screen state. Edit, disable and delete callbacks are remembered per
 * warehouse, so they are rebuilt only when the row's warehouse changes. The card's modifier
 * installs the drag gesture keyed on the warehouse id and the busy flag.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

import com.caldaria.merchant.data.model.Warehouse

import kotlinx.coroutines.CoroutineScope

internal class WarehouseItemContent(
    private val items: List<Warehouse>,
    private val draggingId: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val editing: MutableState<Warehouse?>,
    private val disabling: MutableState<Warehouse?>,
    private val deleting: MutableState<Warehouse?>,
    private val dragDistance: MutableState<Float>,
    private val scope: CoroutineScope,
    private val displayWarehouses: MutableState<List<Warehouse>>,
    private val context: Context,
    private val warehouses: State<List<Warehouse>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, which is the same snapshot
        // the item count was taken from.
        val warehouse = items[index]
        val isDragging = draggingIdOf(draggingId) == warehouse.id
        val rowModifier = Modifier
        // Reading busy during composition makes the row recompose when the flag changes.
        val isBusy = isBusy(busy)
        val onEdit = remember(warehouse) { WarehouseEditAction(warehouse, editing) }
        val onDisable = remember(warehouse) { WarehouseDisableAction(warehouse, disabling) }
        val onDelete = remember(warehouse) { WarehouseDeleteAction(warehouse, deleting) }

        WarehouseManagementCard(
            index = index,
            warehouse = warehouse,
            isDragging = isDragging,
            busy = isBusy,
            onEdit = onEdit,
            onDisable = onDisable,
            onDelete = onDelete,
            modifier = rowModifier.pointerInput(warehouse.id, isBusy(busy)) {
                detectWarehouseDrag(
                    warehouse = warehouse,
                    busy = busy,
                    draggingId = draggingId,
                    dragDistance = dragDistance,
                    scope = scope,
                    displayWarehouses = displayWarehouses,
                    context = context,
                    warehouses = warehouses
                )
            }
        )
    }
}
