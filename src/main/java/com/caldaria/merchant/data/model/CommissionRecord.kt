package com.caldaria.merchant.data.model

/**
 * 分佣记录数据模型
 */
data class CommissionRecord(
    val id: String,
    val referrerUserId: String,
    val referrerShopId: String,
    val referredUserId: String,
    val referredShopId: String,
    val paymentId: String,
    val outTradeNo: String,
    val paymentAmount: Double,
    val commissionRate: Double,
    val commissionAmount: Double,
    val level: Int = 1,
    val status: String = "settled", // settled-已入账
    val settledAt: Long? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
