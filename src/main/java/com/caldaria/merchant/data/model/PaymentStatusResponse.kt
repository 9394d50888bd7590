package com.caldaria.merchant.data.model

/** 支付状态响应 */
data class PaymentStatusResponse(
    val status: String,
    val subscriptionId: String? = null
)
