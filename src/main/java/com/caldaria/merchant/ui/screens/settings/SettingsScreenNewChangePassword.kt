/*
 * Delegates a password change to the auth repository and returns its Result unchanged, adding no
 * checks of its own.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.auth.data.AuthRepository

/**
 * 修改密码
 */
internal suspend fun changePassword(
    currentPassword: String,
    newPassword: String,
    authRepository: AuthRepository
): Result<Unit> {
    return authRepository.changePassword(currentPassword, newPassword)
}
