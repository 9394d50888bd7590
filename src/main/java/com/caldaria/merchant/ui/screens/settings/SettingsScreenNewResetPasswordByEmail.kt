/*
 * Completes an email-based password reset by passing the address, verification code and new
 * password straight to the auth repository.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.auth.data.AuthRepository

/**
 * 通过邮箱重置密码
 */
internal suspend fun resetPasswordByEmail(
    email: String,
    code: String,
    newPassword: String,
    authRepository: AuthRepository
): Result<Unit> {
    return authRepository.resetPasswordByEmail(email, code, newPassword)
}
