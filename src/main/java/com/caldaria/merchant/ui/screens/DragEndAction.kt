/*
 * Finishes a drag-to-reorder gesture. It clears the drag state, sets the busy flag, and then saves
 * the displayed order of the non-default warehouses in a coroutine. When the save finishes, the
 * result is reported with an order-updated message.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Lambda

private class DragEndAction(
    private val scope: CoroutineScope,
    private val displayWarehouses: MutableState<List<Warehouse>>,
    private val draggingId: MutableState<String?>,
    private val dragDistance: MutableState<Float>,
    private val busy: MutableState<Boolean>,
    private val context: Context
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Only non-default warehouses take part in the saved order
        val movable = getDisplayWarehouses(displayWarehouses).filterNot { it.isDefault }
        val movableIds = movable.map { it.id }
        // Drag state is cleared before the save starts, so no row stays in the dragged state while
        // the request is pending.
        setDraggingId(draggingId, null)
        setDragDistance(dragDistance, 0f)
        setBusy(busy, true)
        scope.launch {
            // The ids are captured before the launch, so the saved order is the list as it stood
            // when the drag ended.
            val result = WarehouseRepository.reorder(movableIds)
            reportWarehouseResult(context, busy, result, appString(R.string.warehouse_order_updated))
        }
    }
}
