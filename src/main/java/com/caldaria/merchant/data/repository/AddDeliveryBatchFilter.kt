/*
 * Predicate selecting delivery proofs that belong to the given batch by matching each proof's
 * batchId to batch.id.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof

private class AddDeliveryBatchFilter(private val batch: DeliveryBatch) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.batchId == batch.id
}
