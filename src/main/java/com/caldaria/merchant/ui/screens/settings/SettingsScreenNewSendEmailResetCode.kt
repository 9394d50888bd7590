/*
 * Requests a password-reset code for an email through the auth repository, returning the service's
 * response wrapped in a Result.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.api.ApiAuthService

/**
 * 发送邮箱验证码（重置密码用）
 */
internal suspend fun sendEmailResetCode(
    email: String,
    authRepository: AuthRepository
): Result<ApiAuthService.SendEmailResetCodeResponse> {
    return authRepository.sendEmailResetCode(email)
}
