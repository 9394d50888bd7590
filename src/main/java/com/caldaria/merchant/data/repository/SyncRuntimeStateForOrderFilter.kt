/*
 * Predicate keeping delivery proofs whose batchId equals the supplied batch id string.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryProof

private class SyncRuntimeStateForOrderFilter(private val batchId: String) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.batchId == batchId
}
