/*
 * Pushes a delivery batch's new status through DeliveryRepository and reports the outcome with a
 * toast. On success it clears the batch being edited, reloads the order and bumps a refresh
 * counter. On failure it shows the repository's last message instead.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository

private suspend fun applyDeliveryStatusUpdate(
    context: Context,
    selectedBatch: DeliveryBatch,
    newStatus: DeliveryStatus,
    currentOrder: Order,
    batchForStatusEdit: MutableState<DeliveryBatch?>,
    order: MutableState<Order?>,
    refreshTrigger: MutableState<Int>
) {
    // Only a true result counts as success, and the Compose states below change only then.
    val updated = DeliveryRepository.updateDeliveryStatusAuthoritatively(context, selectedBatch.id, newStatus)
    if (updated) {
        batchForStatusEdit.value = null
        // Reloads the order by id, so the screen gets what the repository now holds rather than
        // the stale currentOrder.
        order.value = OrderRepository.getOrderById(currentOrder.id)
        // The increment always yields a new value (3 becomes 4), so readers of refreshTrigger see
        // a change even though the order id stays the same.
        refreshTrigger.value++
        Toast.makeText(context, context.getString(R.string.delivery_status_updated), Toast.LENGTH_SHORT).show()
    } else {
        // Uses the generic failure text when the repository's message is empty or whitespace only.
        val msg = DeliveryRepository.lastStatusUpdateMessage.ifBlank { context.getString(R.string.delivery_status_fail) }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
