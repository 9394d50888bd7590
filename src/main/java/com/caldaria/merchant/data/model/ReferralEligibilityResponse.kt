package com.caldaria.merchant.data.model

/**
 * 推广资格判定结果。
 */
data class ReferralEligibilityResponse(
    val eligible: Boolean = false,
    val code: String? = null,
    val status: String? = null
)
