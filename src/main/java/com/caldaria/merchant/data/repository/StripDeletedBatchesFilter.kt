/*
 * Predicate selecting delivery proofs whose batchId equals the given batchId string.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryProof

private class StripDeletedBatchesFilter(private val batchId: String) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.batchId == batchId
}
