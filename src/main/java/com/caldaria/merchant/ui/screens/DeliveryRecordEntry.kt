/*
 * Pairs an order with its delivery batch and the time it was completed.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.Order

internal data class DeliveryRecordEntry(
    val order: Order,
    val batch: DeliveryBatch,
    val completedAt: Long
)
