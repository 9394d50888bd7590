/*
 * Cancels a drag. It clears the dragged id and the accumulated distance, then restores the
 * displayed list from the warehouses state, which discards any reordering made during the drag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.data.model.Warehouse
import kotlin.jvm.internal.Lambda

private class DragResetAction(
    private val draggingId: MutableState<String?>,
    private val dragDistance: MutableState<Float>,
    private val warehouses: State<List<Warehouse>>,
    private val displayWarehouses: MutableState<List<Warehouse>>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        setDraggingId(draggingId, null)
        setDragDistance(dragDistance, 0f)
        setDisplayWarehouses(displayWarehouses, getWarehouses(warehouses))
    }
}
