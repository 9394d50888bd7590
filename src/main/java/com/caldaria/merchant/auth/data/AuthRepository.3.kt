package com.caldaria.merchant.auth.data

import android.content.Context
import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One instance app-wide, so every screen sees the same auth and user state.
 */
@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val authDataStore: AuthDataStore,
    private val authService: ApiAuthService
) {
    companion object {
        private const val TAG = "AuthRepository"
    }

    /**
     * Stays Loading until the first login call settles.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * Kept only in memory, so it is lost if the process dies. Each login that needs setup
     * overwrites it, and it may be null when the response carries no WeChat info.
     */
    private var _pendingWeChatInfo: ApiAuthService.WeChatInfo? = null

    // ==================== 认证操作 ====================

    /**
     * 使用微信授权码登录
     */
    suspend fun loginWithWeChatCode(code: String): Result<WeChatLoginResult> = withContext(Dispatchers.IO) {
        try {
            _authState.value = AuthState.Loading

            val result = authService.loginWithWeChatCode(code)

            result.fold(
                onSuccess = { response ->
                    if (response.success && response.user != null && response.token != null) {
                        val user = response.user
                        val token = response.token

                        // 保存令牌
                        authDataStore.saveAuthToken(token)
                        authDataStore.saveUser(user)
                        // Requests made after this line carry the new access token. It is set
                        // after the token is persisted, so the stored copy exists first.
                        ApiConfig.accessToken = token.accessToken

                        _currentUser.value = user

                        Log.i(TAG, "WeChat login successful: ${user.displayName}, hasShop=${response.hasShop}")

                        // Runs in a non-cancellable scope so it completes even
                        // if the caller is cancelled.
                        withContext(NonCancellable) {
                            finishLogin(user)
                        }

                        // Authenticated is published only after the token is stored, ApiConfig
                        // holds it and finishLogin has finished, so observers never act on a
                        // half-finished login.
                        _authState.value = AuthState.Authenticated(user)

                        Result.success(
                            WeChatLoginResult(
                                isSuccess = true,
                                user = user,
                                hasShop = response.hasShop ?: false
                            )
                        )
                    } else {
                        // 需要绑定账号或完成设置
                        Log.i(TAG, "WeChat login needs setup, keeping auth state for navigation")

                        // 保存微信信息
                        _pendingWeChatInfo = response.wechatInfo

                        // This branch also covers a success flag with a missing user or token. It
                        // returns success with isSuccess = false, so callers must check needsSetup
                        // rather than Result. The auth state is left at Loading, not Error.
                        Result.success(
                            WeChatLoginResult(
                                isSuccess = false,
                                needsSetup = true,
                                wechatInfo = response.wechatInfo,
                                message = response.message
                            )
                        )
                    }
                },
                onFailure = { error ->
                    val message = error.message ?: "微信登录失败"
                    _authState.value = AuthState.Error(message)
                    Result.failure(Exception(message))
                }
            )
        } catch (e: Exception) {
            // Thrown exceptions are returned as they are. Service failures in the fold are
            // rewrapped with only their message.
            val message = e.message ?: "微信登录失败"
            _authState.value = AuthState.Error(message)
            Result.failure(e)
        }
    }

    /**
     * 绑定微信到现有账号并登录
     */
    suspend fun bindWeChatAndLogin(
        email: String,
        password: String,
        wechatInfo: ApiAuthService.WeChatInfo
    ): Result<WeChatLoginResult> = withContext(Dispatchers.IO) {
        // A null user or token below throws inside the fold and ends in this catch, which sets the
        // Error state.
        try {
            _authState.value = AuthState.Loading

            val result = authService.bindWeChatAndLogin(email, password, wechatInfo)

            result.fold(
                onSuccess = { response ->
                    val user = response.user!!
                    val token = response.token!!

                    // 保存令牌
                    authDataStore.saveAuthToken(token)
                    authDataStore.saveUser(user)
                    ApiConfig.accessToken = token.accessToken

                    _currentUser.value = user

                    // Runs in a non-cancellable scope so it completes even
                    // if the caller is cancelled.
                    withContext(NonCancellable) {
                        finishLogin(user)
                    }

                    _authState.value = AuthState.Authenticated(user)

                    Result.success(
                        WeChatLoginResult(
                            isSuccess = true,
                            user = user,
                            hasShop = response.hasShop ?: false
                        )
                    )
                },
                onFailure = { error ->
                    val message = error.message ?: "绑定登录失败"
                    _authState.value = AuthState.Error(message)
                    Result.failure(Exception(message))
                }
            )
        } catch (e: Exception) {
            val message = e.message ?: "绑定登录失败"
            _authState.value = AuthState.Error(message)
            Result.failure(e)
        }
    }
}
