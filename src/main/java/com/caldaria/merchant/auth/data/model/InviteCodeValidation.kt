package com.caldaria.merchant.auth.data.model

/**
 * 邀请码验证结果
 */
data class InviteCodeValidation(
    val isValid: Boolean,
    val shopId: String? = null,
    val shopName: String? = null,
    val errorMessage: String? = null
)
