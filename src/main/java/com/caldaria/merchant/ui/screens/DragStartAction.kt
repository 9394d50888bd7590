/*
 * Begins a drag on one warehouse row. It records the row's id as the dragged one and zeroes the
 * distance, so DragMoveAction's threshold counts from the touch point.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.caldaria.merchant.data.model.Warehouse
import kotlin.jvm.internal.Lambda

private class DragStartAction(
    private val warehouse: Warehouse,
    private val draggingId: MutableState<String?>,
    private val dragDistance: MutableState<Float>
) : Lambda<Unit>(1), Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        setDraggingId(draggingId, warehouse.id)
        setDragDistance(dragDistance, 0f)
    }
}
