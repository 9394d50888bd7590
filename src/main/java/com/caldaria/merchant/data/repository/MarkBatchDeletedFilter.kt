/*
 * Predicate matching delivery proofs whose batchId equals the given batch id string.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryProof

private class MarkBatchDeletedFilter(private val batchId: String) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.batchId == batchId
}
