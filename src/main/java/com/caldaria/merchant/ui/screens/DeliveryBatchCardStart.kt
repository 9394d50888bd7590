/*
 * Click handler that starts a delivery batch. In a coroutine on the given scope, it asks
 * DeliveryRepository to move the batch to IN_PROGRESS and reports the outcome in a short toast.
 * Success shows startedMsg and then calls onRefresh. A false result shows lastStatusUpdateMessage,
 * or statusFailMsg when that message is blank. A thrown exception shows delivery_action_fail with
 * the exception text.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.repository.DeliveryRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeliveryBatchCardStart(
    private val scope: CoroutineScope,
    private val context: Context,
    private val batch: DeliveryBatch,
    private val startedMsg: String,
    private val onRefresh: () -> Unit,
    private val statusFailMsg: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // The call returns only a Boolean, so the failure branch reads
                // lastStatusUpdateMessage separately for its text.
                val ok = DeliveryRepository.updateDeliveryStatusAuthoritatively(
                    context,
                    batch.id,
                    DeliveryStatus.IN_PROGRESS,
                )
                // onRefresh runs only after the status change reports success, so a failed start
                // does not reload the list.
                if (ok) {
                    Toast.makeText(context, startedMsg, Toast.LENGTH_SHORT).show()
                    onRefresh()
                } else {
                    // Prefer the repository's own failure reason when it has one
                    val msg = DeliveryRepository.lastStatusUpdateMessage
                    Toast.makeText(
                        context,
                        if (msg.isBlank()) statusFailMsg else msg,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            } catch (e: Exception) {
                // An exception message of null is passed on as an empty string into the
                // delivery_action_fail format.
                Toast.makeText(
                    context,
                    context.getString(R.string.delivery_action_fail, e.message ?: ""),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
