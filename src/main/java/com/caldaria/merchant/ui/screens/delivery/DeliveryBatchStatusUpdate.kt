/*
 * Sends a new delivery status for a batch through the repository, then refreshes the screen state
 * on success or reports the failure.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.utils.appString

internal suspend fun updateDeliveryBatchStatus(
    context: Context,
    currentBatch: DeliveryBatch,
    newStatus: DeliveryStatus,
    batchState: MutableState<DeliveryBatch?>,
    refreshTriggerState: MutableState<Int>,
    showStatusDialogState: MutableState<Boolean>
) {
    val success = DeliveryRepository.updateDeliveryStatusAuthoritatively(
        context,
        currentBatch.id,
        newStatus
    )
    if (success) {
        // On success the batch is read again from the repository instead of being edited locally.
        // The refresh counter is increased, for example from 3 to 4, so anything watching that
        // counter sees a change.
        batchState.setBatch(DeliveryRepository.getDeliveryBatchById(currentBatch.id))
        refreshTriggerState.setRefreshTrigger(refreshTriggerState.getRefreshTrigger() + 1)
        // The status dialog closes only on success and stays open after a failure.
        showStatusDialogState.setShowStatusDialog(false)
        Toast.makeText(context, appString(R.string.delivery_status_updated), Toast.LENGTH_SHORT).show()
    } else {
        Log.e(
            "BatchDetail",
            "状态更新失败: batchId=${currentBatch.id}, newStatus=$newStatus, orderId=${currentBatch.orderId}"
        )
        // Uses the repository's last failure message, or the generic failure text when that
        // message is blank.
        val updateMessage = DeliveryRepository.lastStatusUpdateMessage
            .ifBlank { appString(R.string.delivery_status_fail) }
        Toast.makeText(context, updateMessage, Toast.LENGTH_SHORT).show()
    }
}
