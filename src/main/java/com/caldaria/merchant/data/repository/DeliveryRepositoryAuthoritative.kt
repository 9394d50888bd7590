/*
 * Runs DeliveryRepository.updateDeliveryStatus on the IO dispatcher so coroutine callers can
 * suspend on its Boolean result.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateDeliveryStatusAuthoritatively(batchId: String, status: DeliveryStatus): Boolean =
    withContext(Dispatchers.IO) {
        DeliveryRepository.updateDeliveryStatus(batchId, status)
    }
