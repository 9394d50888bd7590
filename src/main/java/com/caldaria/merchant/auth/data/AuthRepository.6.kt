package com.caldaria.merchant.auth.data

import android.util.Log
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiAuthService
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class AuthRepository(
    private val authService: ApiAuthService
) {

    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * 修改密码
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @return 成功返回 Unit，失败返回错误
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Thrown exceptions become Result.failure, so callers only inspect the returned
            // Result.
            try {
                // A null current user returns a failure without calling the service, and it starts
                // null.
                val user = _currentUser.value
                    ?: return@withContext Result.failure(Exception("用户未登录"))

                // The account is identified by the current user's email, so callers never pass an
                // email here.
                val result = authService.changePassword(user.email, oldPassword, newPassword)

                // Only a thrown exception reaches the error log below; a failure the service
                // returns as a Result passes to the caller unlogged.
                if (result.isSuccess) {
                    Log.i(TAG, "Password changed successfully for user: ${user.email}")
                }

                result
            } catch (e: Exception) {
                Log.e(TAG, "Change password error", e)
                Result.failure(e)
            }
        }

    // ==================== 邮箱重置密码 ====================

    /**
     * 发送邮箱重置验证码
     *
     * @param email 邮箱地址
     * @return 验证码发送结果
     */
    suspend fun sendEmailResetCode(email: String): Result<ApiAuthService.SendEmailResetCodeResponse> =
        withContext(Dispatchers.IO) {
            try {
                authService.sendEmailResetCode(email)
            } catch (e: Exception) {
                Log.e(TAG, "Send email reset code error", e)
                Result.failure(e)
            }
        }

    /**
     * 邮箱重置密码（不需要登录）
     *
     * @param email 邮箱地址
     * @param verifyCode 验证码
     * @param newPassword 新密码
     * @return 成功返回 Unit，失败返回错误
     */
    suspend fun resetPasswordByEmail(
        email: String,
        verifyCode: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // No login check: the caller's email and verification code are the only proof of identity.
        try {
            val result = authService.resetPasswordByEmail(email, verifyCode, newPassword)

            if (result.isSuccess) {
                Log.i(TAG, "Password reset by email successfully for: $email")
            }

            result
        } catch (e: Exception) {
            Log.e(TAG, "Password reset by email error", e)
            Result.failure(e)
        }
    }

    companion object {
        private const val TAG = "AuthRepository"
    }
}
