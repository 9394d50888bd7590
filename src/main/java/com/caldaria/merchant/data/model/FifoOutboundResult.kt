/*
 * Reports an outbound request filled from batches: the success factory derives cost totals from
 * the allocations given, and failure carries only a message.
 */
package com.caldaria.merchant.data.model

data class FifoOutboundResult(
    val success: Boolean,
    val allocations: List<BatchAllocation>,
    val totalCost: Double,
    val averageUnitCost: Double,
    val outboundNumber: String? = null,
    val errorMessage: String? = null
) {
    companion object {
        fun success(
            allocations: List<BatchAllocation>,
            outboundNumber: String
        ): FifoOutboundResult {
            val totalCost = allocations.sumOf { it.allocationCost }
            val totalQuantity = allocations.sumOf { it.quantity }
            // E.g. costs 12.0 and 18.0 over quantities 1 and 3 give 30.0 / 4 = 7.5; zero total
            // quantity yields 0.0 rather than dividing.
            val avgCost = if (totalQuantity > 0) totalCost / totalQuantity else 0.0
            return FifoOutboundResult(
                success = true,
                allocations = allocations,
                totalCost = totalCost,
                averageUnitCost = avgCost,
                outboundNumber = outboundNumber,
                errorMessage = null
            )
        }

        /**
         * Zeroed figures and no allocations, so callers should check success before reading any
         * totals.
         */
        fun failure(message: String): FifoOutboundResult {
            return FifoOutboundResult(
                success = false,
                allocations = emptyList(),
                totalCost = 0.0,
                averageUnitCost = 0.0,
                outboundNumber = null,
                errorMessage = message
            )
        }
    }
}
