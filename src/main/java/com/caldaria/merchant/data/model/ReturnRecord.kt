/*
 * Holds one order's returned items; id defaults to a random UUID and createdAt to current epoch
 * milliseconds.
 */
package com.caldaria.merchant.data.model

import java.util.UUID

data class ReturnRecord(
    val id: String = UUID.randomUUID().toString(),
    val orderId: String,
    val items: List<ReturnItem>,
    val createdAt: Long = System.currentTimeMillis(),
    val remark: String = "",
    val proofs: List<ReturnProof> = emptyList()
)
