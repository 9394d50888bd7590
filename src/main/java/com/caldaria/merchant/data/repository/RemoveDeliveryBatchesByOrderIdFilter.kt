/*
 * Predicate matching delivery proofs tied to the given batch, comparing each proof's batchId
 * against batch.id.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof

private class RemoveDeliveryBatchesByOrderIdFilter(private val batch: DeliveryBatch) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.batchId == batch.id
}
