/*
 * Installs long-press drag handling for one warehouse row inside a pointer-input block. It
 * suspends in detectDragGesturesAfterLongPress, wiring start, move, end and cancel callbacks that
 * share the dragging id, drag distance and displayed list states. The end callback also gets the
 * scope, busy flag and context, while cancel gets the source warehouse list. If the row is default
 * or busy is set when called, it returns at once and the row takes no drag.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.caldaria.merchant.data.model.Warehouse

import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.detectWarehouseDrag(
    warehouse: Warehouse,
    busy: MutableState<Boolean>,
    draggingId: MutableState<String?>,
    dragDistance: MutableState<Float>,
    scope: CoroutineScope,
    displayWarehouses: MutableState<List<Warehouse>>,
    context: Context,
    warehouses: State<List<Warehouse>>
) {
    // The default warehouse cannot be reordered, and nothing can while busy.
    if (!warehouse.isDefault && !isBusy(busy)) {
        // This suspends for as long as the pointer input lives, and the caller keys pointerInput
        // on busy, so a change in busy re-runs the check above.
        detectDragGesturesAfterLongPress(
            onDragStart = WarehouseDragStart(warehouse, draggingId, dragDistance),
            onDragEnd = WarehouseDragEnd(
                scope,
                displayWarehouses,
                draggingId,
                dragDistance,
                busy,
                context
            ),
            onDragCancel = WarehouseDragCancel(draggingId, dragDistance, warehouses, displayWarehouses),
            onDrag = WarehouseDragMove(dragDistance, displayWarehouses, warehouse)
        )
    }
}
