/*
 * Predicate that keeps delivery proofs whose batchId matches the id of the given batch.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof

private class UpdateDeliveryBatchFilter(private val batch: DeliveryBatch) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.batchId == batch.id
}
