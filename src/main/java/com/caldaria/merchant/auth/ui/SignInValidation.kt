package com.caldaria.merchant.auth.ui

/**
 * Field checks of the registration and shop-setup forms. Each returns the message to show, or null
 * when the input may be sent.
 */
internal object SignInValidation {
    const val MIN_PASSWORD_LENGTH = 6
    const val INVITE_CODE_LENGTH = 6

    fun phoneError(phone: String): String? =
        if (phone.filter { it.isDigit() }.length != 11) "请输入11位手机号" else null

    fun passwordError(password: String, confirmPassword: String): String? = when {
        password.isEmpty() -> "请输入密码"
        password.length < MIN_PASSWORD_LENGTH -> "密码至少${MIN_PASSWORD_LENGTH}位"
        password != confirmPassword -> "两次输入的密码不一致"
        else -> null
    }

    /** 邀请码去空格后按大写比较，固定 6 位字母或数字 */
    fun inviteCodeError(code: String): String? {
        val normalized = code.trim()
        return when {
            normalized.isEmpty() -> "请输入邀请码"
            normalized.length != INVITE_CODE_LENGTH || !normalized.all { it.isLetterOrDigit() } -> "请输入${INVITE_CODE_LENGTH}位邀请码"
            else -> null
        }
    }

    fun ownerRegistrationError(
        phone: String, verifyCode: String, password: String, confirmPassword: String,
        realName: String, shopName: String
    ): String? = phoneError(phone)
        ?: (if (verifyCode.isBlank()) "请输入验证码" else null)
        ?: passwordError(password, confirmPassword)
        ?: (if (realName.isBlank()) "请输入真实姓名" else null)
        ?: (if (shopName.isBlank()) "请输入店铺名称" else null)

    fun staffRegistrationError(
        inviteCode: String, phone: String, verifyCode: String, password: String,
        confirmPassword: String, realName: String
    ): String? = inviteCodeError(inviteCode)
        ?: phoneError(phone)
        ?: (if (verifyCode.isBlank()) "请输入验证码" else null)
        ?: passwordError(password, confirmPassword)
        ?: (if (realName.isBlank()) "请输入真实姓名" else null)
}
