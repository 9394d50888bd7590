/*
 * Predicate matching delivery proofs whose batchId is equal to the given batchId.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryProof

private class SyncBatchesFromOrdersFilter(private val batchId: String) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.batchId == batchId
}
