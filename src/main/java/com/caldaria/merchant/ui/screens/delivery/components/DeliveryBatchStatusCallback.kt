/*
 * Turns a status-change callback into a no-argument action that reports the captured batch's
 * deliveryStatus as it stands when invoked.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus

internal class DeliveryBatchStatusCallback(
    private val onStatusChange: (DeliveryStatus) -> Unit,
    private val batch: DeliveryBatch,
) : () -> Unit {
    override fun invoke() {
        onStatusChange(batch.deliveryStatus)
    }
}
