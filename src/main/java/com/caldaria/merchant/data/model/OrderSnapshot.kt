package com.caldaria.merchant.data.model

import java.util.UUID

/**
 * Each snapshot gets a fresh random id and the current time unless they are given.
 */
data class OrderSnapshot(
    val id: String = UUID.randomUUID().toString(),
    val version: Int,
    val createdAt: Long = System.currentTimeMillis(),
    val reason: String,
    val operatorName: String = "",
    val frozenOrderJson: String,
    val checksum: String
) {
    /** 从冻结的订单 JSON 还原订单 */
    fun restoreOrder(): Order = OrderSnapshotCodec.restore(frozenOrderJson)
}
