package com.caldaria.merchant.auth.data.model

/**
 * 员工注册请求
 */
data class StaffRegisterRequest(
    val email: String,
    val password: String,
    val realName: String,
    val phone: String,
    val inviteCode: String
)
