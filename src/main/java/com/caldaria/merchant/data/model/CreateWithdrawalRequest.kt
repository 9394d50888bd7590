package com.caldaria.merchant.data.model

/**
 * 创建提现请求
 */
data class CreateWithdrawalRequest(
    val amount: Double,
    val accountType: String,
    val accountName: String,
    val accountNo: String
)
