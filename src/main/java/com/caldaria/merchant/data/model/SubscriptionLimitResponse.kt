package com.caldaria.merchant.data.model

/**
 * 订阅限制响应
 */
data class SubscriptionLimitResponse(
    val canCreate: Boolean,
    val type: String,
    val currentCount: Int,
    val maxCount: Int,
    val isFreeVersion: Boolean,
    val message: String = ""
)
