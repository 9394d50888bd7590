package com.caldaria.merchant.data.model

/**
 * 推广汇总：码 + 账户 + 当前费率 + 下一档费率与门槛。
 */
data class ReferralSummaryResponse(
    val code: String,
    val shareLink: String,
    val account: CommissionAccount,
    val currentRate: Double,
    /** 下一级费率（默认 25%） */
    val nextRate: Double = 0.25,
    /** 距离下一档还差多少单 */
    val ordersToNextRate: Int = 0
)
