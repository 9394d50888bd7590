package com.caldaria.merchant.auth.data

import android.content.Context
import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.auth.utils.AuthErrorMessages
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 认证仓库 - 处理用户认证逻辑
 *
 * @param context 应用上下文
 */
@Singleton
class AuthRepository @Inject constructor(
    private val context: Context
) {
    private val authService = ApiAuthService()
    private val authDataStore = AuthDataStore(context)

    private val _authState = MutableStateFlow<AuthState>(AuthState.Unauthenticated)
    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * 用户注册
     *
     * @param request 注册请求
     * @return 注册结果，包含用户信息或错误
     */
    suspend fun registerWithEmail(request: RegisterRequest): Result<User> {
        return withContext(Dispatchers.IO) {
            try {
                // Every path below replaces Loading with Authenticated or Error.
                _authState.value = AuthState.Loading

                val result = authService.registerWithEmail(request)

                if (result.isSuccess) {
                    // Cannot be null here because isSuccess was checked above.
                    val response = result.getOrNull()!!
                    val user = response.user
                    val token = response.token

                    // 持久化存储
                    authDataStore.saveAuthToken(token)
                    authDataStore.saveUser(user)
                    ApiConfig.accessToken = token.accessToken

                    // Cleared only after the new credentials are stored and the token is set on
                    // ApiConfig.
                    clearLocalDatabase()

                    _currentUser.value = user
                    // Authenticated is published last, so observers see it only after the token,
                    // user and cleared local data are all in place.
                    _authState.value = AuthState.Authenticated(user)
                    Log.i("AuthRepository", "Registration successful for user: ${user.email}")
                    Result.success(user)
                } else {
                    val errorMsg = result.exceptionOrNull()?.message ?: "注册失败"
                    val userFriendlyMsg = AuthErrorMessages.getRegisterErrorMessage(errorMsg)
                    _authState.value = AuthState.Error(userFriendlyMsg)
                    Log.e("AuthRepository", "Registration failed: $errorMsg")
                    // The returned failure keeps the raw message; only the state gets the
                    // user-friendly text.
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                // Unlike the failure branch above, this message is stored without mapping.
                val errorMsg = e.message ?: "注册时发生错误"
                _authState.value = AuthState.Error(errorMsg)
                Log.e("AuthRepository", "Registration error", e)
                Result.failure(e)
            }
        }
    }

    /**
     * 发送注册验证码
     *
     * @param phone 手机号
     * @return 发送结果
     */
    suspend fun sendRegisterCode(phone: String): Result<ApiAuthService.SendResetPasswordCodeResponse> {
        // Does not touch the auth state and runs on the caller's dispatcher.
        return authService.sendRegisterCode(phone)
    }

    /**
     * 发送登录验证码
     *
     * @param phone 手机号
     * @return 发送结果
     */
    suspend fun sendLoginCode(phone: String): Result<ApiAuthService.SendResetPasswordCodeResponse> {
        return authService.sendLoginCode(phone)
    }

    /**
     * 验证码登录
     *
     * 使用手机号和验证码进行登录
     *
     * @param phone 手机号
     * @param verifyCode 验证码
     * @return 登录结果，包含用户信息或错误
     *
     * 步骤：
     * 1. 调用登录服务
     * 2. 保存Token和用户信息
     * 3. 在不可取消的上下文中清理本地数据
     */
    suspend fun loginByPhoneCode(phone: String, verifyCode: String): Result<User> {
        return withContext(Dispatchers.IO) {
            _authState.value = AuthState.Loading

            val result = authService.loginByPhoneCode(phone, verifyCode)

            if (result.isSuccess) {
                val response = result.getOrThrow()
                val user = response.user
                val token = response.token

                // 持久化存储
                authDataStore.saveAuthToken(token)
                authDataStore.saveUser(user)
                ApiConfig.accessToken = token.accessToken

                // 更新状态
                _currentUser.value = user

                // 清理本地缓存数据，不受协程取消影响
                withContext(NonCancellable) {
                    // Runs even if the caller is cancelled after the new token was saved, so a
                    // cancelled login never leaves the new session beside the previous user's
                    // local data.
                    clearLocalDatabase()
                }

                _authState.value = AuthState.Authenticated(user)
                return@withContext Result.success(user)
            } else {
                val error = result.exceptionOrNull()?.message ?: "验证码登录失败"
                _authState.value = AuthState.Error(error)
                return@withContext Result.failure(Exception(error))
            }
        }
    }

    companion object
}
