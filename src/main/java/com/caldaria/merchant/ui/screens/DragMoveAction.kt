/*
 * Moves the dragged warehouse row through the displayed list as the pointer moves vertically. The
 * row shifts one slot each time the accumulated vertical distance reaches a fixed threshold.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.caldaria.merchant.data.model.Warehouse
import kotlin.jvm.internal.Lambda
import kotlin.math.abs

private class DragMoveAction(
    private val dragDistance: MutableState<Float>,
    private val displayWarehouses: MutableState<List<Warehouse>>,
    private val warehouse: Warehouse
) : Lambda<Unit>(2), Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        setDragDistance(dragDistance, getDragDistance(dragDistance) + offset.y)
        val rowThreshold = 52f
        // The distance accumulates across calls. For example, deltas of 30 and then 25 add up to
        // 55, which reaches 52 and triggers one step, while smaller totals just keep adding up.
        if (abs(getDragDistance(dragDistance)) < rowThreshold) return
        val current = getDisplayWarehouses(displayWarehouses)
        val index = current.indexOfFirst { it.id == warehouse.id }
        val direction = if (getDragDistance(dragDistance) > 0f) 1 else -1
        // The first row stays pinned; others move one slot per threshold crossed
        val target = (index + direction).coerceIn(1, maxOf(1, getDisplayWarehouses(displayWarehouses).lastIndex))
        // A row at index 0, or one whose id is not found (-1), never moves. A target that clamps
        // back to the same index changes nothing.
        if (index > 0 && target != index) {
            val next = getDisplayWarehouses(displayWarehouses).toMutableList()
            next.removeAt(index)
            next.add(target, warehouse)
            setDisplayWarehouses(displayWarehouses, next)
        }
        // The distance is reset after every step, whether or not the row moved, so leftover
        // distance does not carry into the next slot.
        setDragDistance(dragDistance, 0f)
    }
}
