/*
 * Predicate matching delivery proofs by their own id against proofId, not by batchId.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.DeliveryProof

private class RemoveDeliveryProofFilter(private val proofId: String) : (DeliveryProof) -> Boolean {
    override fun invoke(it: DeliveryProof) = it.id == proofId
}
