/*
 * Sets a password through the auth service and records success in a shared Compose state flag.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.ApiAuthService

/**
 * 设置密码
 */
internal suspend fun setPassword(
    password: String,
    authService: ApiAuthService,
    hasPassword: MutableState<Boolean>
): Result<Unit> {
    val result = authService.setPassword(password)
    // A failed call leaves hasPassword untouched, and the Result is returned either way.
    if (result.isSuccess) {
        hasPassword.value = true
    }
    return result
}
