package com.caldaria.merchant.data.model

/**
 * 分佣账户数据模型
 */
data class CommissionAccount(
    val id: String,
    val userId: String,
    val shopId: String,
    val availableBalance: Double = 0.0,
    val pendingBalance: Double = 0.0,
    val withdrawnAmount: Double = 0.0,
    val totalCommission: Double = 0.0,
    val successfulReferralOrders: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
