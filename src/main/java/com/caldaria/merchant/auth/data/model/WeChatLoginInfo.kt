package com.caldaria.merchant.auth.data.model

/**
 * WeChat login info
 */
data class WeChatLoginInfo(
    val openId: String,
    val unionId: String?,
    val nickname: String,
    val avatarUrl: String?,
    val gender: Int,
    val city: String?,
    val province: String?,
    val country: String?
)
