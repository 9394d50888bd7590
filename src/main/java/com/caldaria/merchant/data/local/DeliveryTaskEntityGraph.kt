/*
 * Bundles task, proof and item rows together; each list defaults to empty.
 */
package com.caldaria.merchant.data.local

data class DeliveryTaskEntityGraph(
    val tasks: List<DeliveryTaskEntity> = emptyList(),
    val proofs: List<DeliveryTaskProofEntity> = emptyList(),
    val items: List<DeliveryTaskItemEntity> = emptyList()
)
