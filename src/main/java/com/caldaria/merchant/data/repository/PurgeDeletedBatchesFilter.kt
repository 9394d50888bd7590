/*
 * Predicate that picks out delivery proofs whose batchId equals the supplied batchId.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryProof

private class PurgeDeletedBatchesFilter(private val batchId: String) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.batchId == batchId
}
