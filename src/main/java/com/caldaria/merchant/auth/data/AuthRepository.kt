/*
 * Keeps the merchant app's signed-in session: it runs email, phone-code, registration and WeChat
 * sign-in through ApiAuthService, stores the token and user in AuthDataStore, and publishes auth
 * state, user, role, shop memberships and current shop id as StateFlows. Each successful sign-in
 * saves the token and user and sets ApiConfig.accessToken before Authenticated is published, so
 * observers act only on a stored session. On construction it restores a saved session and then
 * refreshes the token and shop id in the background. The current shop id lives in _cachedShopId,
 * whose setter copies every write into currentShopId, while setCurrentShopId also persists it.
 * switchShop, fetchAndCacheShopId and syncUserProfileFromMember feed membership, role and profile
 * data back into these flows, and logout resets session, role, shop and membership state.
 */
package com.caldaria.merchant.auth.data

import android.content.Context
import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.AuthToken
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.auth.utils.AuthErrorMessages
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncServiceWrapper
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.MemberStatus
import com.caldaria.merchant.data.model.ShopMembership
import com.caldaria.merchant.data.model.ShopOperatorIdentity
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 认证仓库
 * 管理认证相关的业务逻辑
 */
@Singleton
class AuthRepository @Inject constructor(
    private val context: Context,
    internal val authService: ApiAuthService,
    internal val authDataStore: AuthDataStore,
    internal val productRepository: ProductRepository,
    internal val customerRepository: CustomerRepository,
    internal val orderRepository: OrderRepository,
    internal val shopMemberRepository: ShopMemberRepository,
    internal val shopRepository: ShopRepository,
    internal val syncService: Lazy<ApiSyncServiceWrapper>
) {
    /**
     * 内存中缓存的店铺ID，更新时同步到店铺ID流
     */
    internal var _cachedShopId: String? = null
        set(value) {
            // Every write, including the null from logout or from fetchAndCacheShopId, is copied
            // into _currentShopId, so currentShopId observers see the same value getCurrentShopId
            // returns. The initial null bypasses the setter, which matters little because both
            // values start as null.
            field = value
            _currentShopId.value = value
        }
    // 待绑定的微信用户信息
    private var _pendingWeChatInfo: ApiAuthService.WeChatInfo? = null

    // 认证状态流
    internal val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    /**
     * Starts as Loading. checkStoredAuth moves it to Authenticated or NotAuthenticated at once,
     * except when the stored token has expired: then it stays Loading until refreshToken resolves.
     */
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    // 当前用户流
    internal val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    // 当前用户角色流
    private val _userRole = MutableStateFlow<String?>(null)
    /**
     * Holds a role enum's name. switchShop, fetchAndCacheShopId and syncUserProfileFromMember set
     * it, startup restores it from AuthDataStore, and logout sets it to null.
     */
    val userRole: StateFlow<String?> = _userRole.asStateFlow()

    // 当前用户所有商铺列表
    internal val _shopMemberships = MutableStateFlow<List<ShopMembership>>(emptyList())
    /**
     * Replaced only by refreshShopMemberships and removeShopMembership, and emptied by logout.
     * Each entry's isCurrent flag marks the shop the server treats as selected.
     */
    val shopMemberships: StateFlow<List<ShopMembership>> = _shopMemberships.asStateFlow()

    // 当前选中的商铺ID流
    private val _currentShopId = MutableStateFlow<String?>(null)
    /**
     * Never written directly; it changes only through the _cachedShopId setter.
     */
    val currentShopId: StateFlow<String?> = _currentShopId.asStateFlow()

    companion object {
        private const val TAG = "AuthRepository"
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. Because this block
     * comes after all the flows, they already exist when the handler and checkStoredAuth write to
     * them.
     */
    init {
        // 监听Token失效事件，自动登出
        ApiConfig.setSessionInvalidationHandler {
            // ApiConfig calls this when the session is invalidated. It clears stored auth and the
            // user and sets NotAuthenticated, but role, shop id and memberships keep their values.
            authDataStore.clearAuth()
            _currentUser.value = null
            _authState.value = AuthState.NotAuthenticated
        }

        // 初始化时检查是否有已保存的用户
        checkStoredAuth()
    }

    /**
     * 设置待绑定的微信用户信息
     */
    fun setPendingWeChatInfo(info: ApiAuthService.WeChatInfo?) {
        // loginWithWeChatCode also writes this field when an account still needs setup. Only
        // clearPendingWeChatInfo or setPendingWeChatInfo(null) reset it; logout leaves it
        // untouched.
        _pendingWeChatInfo = info
    }

    /**
     * 获取待绑定的微信用户信息
     */
    fun getPendingWeChatInfo(): ApiAuthService.WeChatInfo? = _pendingWeChatInfo

    /**
     * 清除待绑定的微信用户信息
     */
    fun clearPendingWeChatInfo() {
        _pendingWeChatInfo = null
    }

    /**
     * 检查存储的认证信息
     */
    private fun checkStoredAuth() {
        // The session is restored only when both a token and a user are stored. If either is
        // missing, the method falls through to NotAuthenticated.
        val storedToken = authDataStore.getAuthToken()
        var user = authDataStore.getStoredUser()

        if (storedToken != null && user != null) {
            // expiresAt is compared with epoch milliseconds. A token expiring one second from now
            // counts as valid here, and refreshTokenIfNeeded then renews it in the background.
            if (storedToken.expiresAt > System.currentTimeMillis()) {
                // Token有效，恢复状态
                _currentUser.value = user
                _authState.value = AuthState.Authenticated(user)
                _userRole.value = authDataStore.getUserRole()
                // The stored token goes into ApiConfig before the background coroutine starts, so
                // its requests are made with the restored session.
                ApiConfig.setAuthToken(storedToken)

                // 从本地存储读取店铺ID
                var shopId = authDataStore.getShopId()
                // A blank stored id counts as missing, and the shop is then found by
                // fetchAndCacheShopId in the background.
                if (!shopId.isNullOrBlank()) {
                    _cachedShopId = shopId
                    Log.i(TAG, "从本地存储恢复店铺ID: $shopId")
                } else {
                    Log.w(TAG, "本地存储中没有店铺ID，将在后台获取")
                }

                // 在后台刷新Token并校验店铺ID，不阻塞UI
                GlobalScope.launch {
                    // 刷新Token
                    refreshTokenIfNeeded(storedToken)

                    // 后台获取店铺ID（用于验证）
                    try {
                        // This runs only after refreshTokenIfNeeded finishes in the same
                        // coroutine, so the shop check starts after any token renewal.
                        // fetchAndCacheShopId catches its own errors and returns null, so this
                        // catch covers only what is thrown outside it.
                        val checkedShopId = fetchAndCacheShopId(user.id)
                        Log.i(TAG, "后台校验到店铺ID: $checkedShopId")
                    } catch (e: Exception) {
                        Log.e(TAG, "后台获取店铺ID失败", e)
                    }
                }
            } else {
                // Token过期，尝试刷新
                GlobalScope.launch {
                    // On this path neither role nor shop id is restored before the refresh, and
                    // authState stays Loading until refreshToken sets Authenticated or
                    // NotAuthenticated.
                    refreshToken(storedToken.refreshToken)
                }
            }
        } else {
            _authState.value = AuthState.NotAuthenticated
        }
    }

    // ==================== 登录注册 ====================

    /**
     * 邮箱登录 - 使用协程优化，确保所有数据保存完成后再返回
     */
    suspend fun loginWithEmail(email: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Loading is published first so the UI can show progress. Every exit below replaces it
            // with Authenticated or Error.
            _authState.value = AuthState.Loading

            val result = authService.loginWithEmail(email, password)

            // On failure, the state gets the friendly text from AuthErrorMessages, but the
            // returned Result carries the raw message. A screen reading authState and a caller
            // reading the Result therefore see different texts.
            result.fold(
                onSuccess = { response: ApiAuthService.AuthResponse ->
                    val user: User = response.user
                    val token: AuthToken = response.token

                    // 同步保存核心认证数据（必须完成）
                    authDataStore.saveAuthToken(token)
                    authDataStore.saveUser(user)
                    ApiConfig.accessToken = token.accessToken
                    _currentUser.value = user

                    Log.i(TAG, "Login successful for user: ${user.email}")

                    // 在IO线程完成登录后的数据初始化（不阻塞UI）
                    // NonCancellable确保即使外层协程取消，这个工作也会继续完成
                    withContext(kotlinx.coroutines.NonCancellable) {
                        // The post-login step runs under NonCancellable so it finishes even if the
                        // caller is cancelled. The success value is read from _currentUser
                        // afterwards, so any change this step makes to the user is what the caller
                        // receives.
                        loginWithEmailStep(user)
                    }

                    // 设置为已认证状态，触发UI跳转
                    _authState.value = AuthState.Authenticated(user)
                    Log.i(TAG, "★★★ 登录完成，AuthState设置为Authenticated")
                    Result.success(_currentUser.value ?: user)
                },
                onFailure = { e: Throwable ->
                    val errorMsg = e.message ?: "登录失败"
                    val userFriendlyMsg = AuthErrorMessages.getLoginErrorMessage(errorMsg)
                    _authState.value = AuthState.Error(userFriendlyMsg)
                    Log.e(TAG, "Login failed: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            )
        } catch (e: Exception) {
            // Errors thrown outside the fold land here with their raw message; no
            // AuthErrorMessages mapping is applied.
            val errorMsg = e.message ?: "登录时发生错误"
            _authState.value = AuthState.Error(errorMsg)
            Log.e(TAG, "Login error", e)
            Result.failure(e)
        }
    }

    /**
     * 用户注册
     *
     * @param request 注册请求
     * @return 注册结果，包含用户信息或错误
     */
    suspend fun registerWithEmail(request: RegisterRequest): Result<User> {
        // Registration follows the email login order, but it clears the in-memory repositories
        // instead of running a post-login step. That clearing is not wrapped in NonCancellable.
        return withContext(Dispatchers.IO) {
            try {
                _authState.value = AuthState.Loading

                val result = authService.registerWithEmail(request)

                if (result.isSuccess) {
                    val response = result.getOrNull()!!
                    val user = response.user
                    val token = response.token

                    // 持久化存储
                    authDataStore.saveAuthToken(token)
                    authDataStore.saveUser(user)
                    ApiConfig.accessToken = token.accessToken

                    // Product, customer and order data from a previous account are cleared before
                    // the new user is published, so screens reacting to Authenticated do not show
                    // the old account's data.
                    clearLocalDatabase()

                    _currentUser.value = user
                    _authState.value = AuthState.Authenticated(user)
                    Log.i("AuthRepository", "Registration successful for user: ${user.email}")
                    Result.success(user)
                } else {
                    val errorMsg = result.exceptionOrNull()?.message ?: "注册失败"
                    // As with email login, the state gets the mapped text and the Result gets the
                    // raw message.
                    val userFriendlyMsg = AuthErrorMessages.getRegisterErrorMessage(errorMsg)
                    _authState.value = AuthState.Error(userFriendlyMsg)
                    Log.e("AuthRepository", "Registration failed: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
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
        // This does not switch to Dispatchers.IO and has no catch, so the service's Result, or
        // anything it throws, reaches the caller unchanged. sendLoginCode behaves the same way.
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
        // This method has no catch, so an exception thrown by the service call propagates to the
        // caller instead of being turned into a failure.
        return withContext(Dispatchers.IO) {
            _authState.value = AuthState.Loading

            val result = authService.loginByPhoneCode(phone, verifyCode)

            if (result.isSuccess) {
                // getOrThrow cannot throw here because isSuccess was checked on the line above.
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
                    // Clearing runs under NonCancellable so a cancelled caller cannot leave
                    // half-cleared repositories behind. Authenticated is set only after the
                    // clearing completes.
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

    // ==================== 认证操作 ====================

    /**
     * 使用微信授权码登录
     */
    suspend fun loginWithWeChatCode(code: String): Result<WeChatLoginResult> = withContext(Dispatchers.IO) {
        try {
            _authState.value = AuthState.Loading

            // The service can report a successful call that still has no usable session. That case
            // is told apart below by the success flag and by whether user and token are present.
            val result = authService.loginWithWeChatCode(code)

            result.fold(
                onSuccess = { response ->
                    if (response.success && response.user != null && response.token != null) {
                        val user = response.user
                        val token = response.token

                        // 保存令牌
                        authDataStore.saveAuthToken(token)
                        authDataStore.saveUser(user)
                        ApiConfig.accessToken = token.accessToken

                        _currentUser.value = user

                        Log.i(TAG, "WeChat login successful: ${user.displayName}, hasShop=${response.hasShop}")

                        // Runs in a non-cancellable scope so it completes even
                        // if the caller is cancelled.
                        withContext(NonCancellable) {
                            loginWithWeChatCodeStep(user)
                        }

                        // Authenticated is published only after the token is stored, ApiConfig
                        // holds it and the post-login steps have finished, so observers never act on a
                        // half-finished login.
                        _authState.value = AuthState.Authenticated(user)

                        // A null hasShop from the server is reported as false.
                        Result.success(
                            WeChatLoginResult(
                                success = true,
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
                        // returns success with success = false, so callers must check needSetup
                        // rather than Result. The auth state is left at Loading, not Error.
                        Result.success(
                            WeChatLoginResult(
                                success = false,
                                needSetup = true,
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
            // Thrown errors end in Error state, while the setup branch above leaves the state at
            // Loading.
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
        try {
            _authState.value = AuthState.Loading

            // The server links the WeChat identity to the email account and returns a session. The
            // steps after it mirror the successful branch of loginWithWeChatCode.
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
                        // This runs after the token and user are saved, and Authenticated follows
                        // only once it completes.
                        bindWeChatAndLoginPull(user)
                    }

                    _authState.value = AuthState.Authenticated(user)

                    Result.success(
                        WeChatLoginResult(
                            success = true,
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
            // This catch is also reached when response.user or response.token is null, because the
            // !! operators above throw NullPointerException. That case ends here as Error state
            // and a failure.
            val message = e.message ?: "绑定登录失败"
            _authState.value = AuthState.Error(message)
            Result.failure(e)
        }
    }

    /**
     * 创建微信用户
     */
    suspend fun createWeChatUser(
        wechatInfo: ApiAuthService.WeChatInfo,
        displayName: String?
    ): Result<WeChatLoginResult> = withContext(Dispatchers.IO) {
        // Unlike the other WeChat paths, this runs no post-login step and does not clear local
        // repositories. Authenticated is set right after saving, and hasShop keeps its default of
        // false.
        return@withContext try {
            _authState.value = AuthState.Loading

            val result = authService.createWeChatUser(wechatInfo, displayName)

            if (result.isSuccess) {
                val response = result.getOrNull()!!
                // A null user or token throws here and is caught below, which sets Error state.
                val user = response.user!!
                val token = response.token!!

                // 保存认证信息
                authDataStore.saveAuthToken(token)
                authDataStore.saveUser(user)
                ApiConfig.accessToken = token.accessToken

                _currentUser.value = user
                _authState.value = AuthState.Authenticated(user)

                Result.success(
                    WeChatLoginResult(
                        success = true,
                        user = user
                    )
                )
            } else {
                val error = result.exceptionOrNull()
                val message = error?.message ?: "创建用户失败"
                _authState.value = AuthState.Error(message)
                Result.failure(Exception(message))
            }
        } catch (e: Exception) {
            _authState.value = AuthState.Error(e.message ?: "创建用户失败")
            Result.failure(e)
        }
    }

    /**
     * 删除账号
     */
    suspend fun deleteAccount(confirmation: String): Result<Unit> = withContext(Dispatchers.IO) {
            // If the server rejects the deletion, its failure is returned and the local session
            // stays intact. On success, the account's local state is ended through logout.
            val result = authService.deleteAccount(confirmation)
            if (result.isFailure) return@withContext result
            // The Result from logout is returned, and that Result reports success even when the
            // server logout throws.
            logout()
    }

    /**
     * 退出登录
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The server call comes first. If it throws, none of the success-path cleanup below
            // runs, and the catch block repeats that cleanup instead.
            authService.logout()
            ApiConfig.accessToken = null

            // 清空内存中的业务数据
            Log.i(TAG, "清空内存数据...")
            // The repositories are cleared directly here, so an exception from any of them also
            // diverts to the catch block, which clears them again through clearLocalDatabase.
            productRepository.clearAll()
            customerRepository.clearAllCustomers()
            orderRepository.clearAllOrders()
            Log.i(TAG, "内存数据已清空")

            // 清空店铺ID缓存
            _cachedShopId = null
            authDataStore.clearShopId()
            Log.i(TAG, "店铺ID缓存已清空")

            // 🔑 清空用户角色和店铺缓存
            _userRole.value = null
            authDataStore.clearUserRole()
            _shopMemberships.value = emptyList()

            // NotAuthenticated is published last, so observers reacting to it find every cache
            // already emptied.
            authDataStore.clearAuth()
            _currentUser.value = null
            _authState.value = AuthState.NotAuthenticated
            Log.i(TAG, "Logout successful, local data cleared")
            Result.success(Unit)
        } catch (e: Exception) {
            // A failed server logout still ends the local session: the token, business data in
            // memory, role, shop cache, memberships and stored auth are cleared, and success is
            // returned, so callers never see a failed logout.
            Log.e(TAG, "Logout error", e)
            // 仍然清除本地数据
            ApiConfig.accessToken = null
            // clearLocalDatabase logs and swallows its own errors, so this recovery path can
            // continue clearing the remaining fields.
            clearLocalDatabase()
            _userRole.value = null
            authDataStore.clearUserRole()
            _cachedShopId = null
            authDataStore.clearShopId()
            _shopMemberships.value = emptyList()
            authDataStore.clearAuth()
            _currentUser.value = null
            _authState.value = AuthState.NotAuthenticated
            Result.success(Unit)
        }
    }

    /**
     * On success, the new token and user are saved and Authenticated is published. On a failed
     * Result, the session is cleared completely.
     */
    private suspend fun refreshToken(refreshToken: String) = withContext(Dispatchers.IO) {
        try {
            val result = authService.refreshToken(refreshToken)

            result.fold(
                onSuccess = { response ->
                    val token = response.token
                    val user = response.user

                    authDataStore.saveAuthToken(token)
                    authDataStore.saveUser(user)

                    // Update global ApiConfig
                    ApiConfig.accessToken = token.accessToken

                    _currentUser.value = user
                    _authState.value = AuthState.Authenticated(user)

                    Log.i(TAG, "Token refreshed successfully")
                },
                onFailure = { _ ->
                    ApiConfig.accessToken = null
                    _currentUser.value = null
                    _authState.value = AuthState.NotAuthenticated
                    authDataStore.clearAuth()
                    Log.e(TAG, "Token refresh failed")
                }
            )
        } catch (e: Exception) {
            // A thrown error sets NotAuthenticated and clears stored auth.
            Log.e(TAG, "Token refresh error", e)
            _authState.value = AuthState.NotAuthenticated
            authDataStore.clearAuth()
        }
    }

    private suspend fun refreshTokenIfNeeded(token: AuthToken) {
        // 600000 ms is ten minutes. A token expiring five minutes from now has expiresAt below now
        // plus ten minutes, so it is refreshed; one expiring in an hour is left as it is.
        val expiryThreshold = System.currentTimeMillis() + 600000L // 10 minutes
        if (token.expiresAt < expiryThreshold) {
            refreshToken(token.refreshToken)
        }
    }

    // ==================== Password Reset ====================

    suspend fun resetPassword(
        email: String,
        phone: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // The service's Result is returned unchanged; only an exception thrown by the call is
            // wrapped into a failure. The two reset methods below follow the same rule.
            val result = authService.resetPassword(email, phone, newPassword)
            if (result.isSuccess) {
                Log.i(TAG, "Password reset successfully for: $email")
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Password reset error", e)
            Result.failure(e)
        }
    }

    suspend fun sendResetPasswordCode(
        email: String,
        phone: String
    ): Result<ApiAuthService.SendResetPasswordCodeResponse> = withContext(Dispatchers.IO) {
        try {
            // Pure pass-through apart from moving to IO and turning a thrown exception into a
            // failure.
            authService.sendResetPasswordCode(email, phone)
        } catch (e: Exception) {
            Log.e(TAG, "Send reset password code error", e)
            Result.failure(e)
        }
    }

    suspend fun resetPasswordBySms(
        email: String,
        phone: String,
        verifyCode: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val result = authService.resetPasswordBySms(email, phone, verifyCode, newPassword)
            if (result.isSuccess) {
                Log.i(TAG, "Password reset by SMS successfully for: $email")
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Password reset by SMS error", e)
            Result.failure(e)
        }
    }

    /**
     * 修改密码
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     * @return 成功返回 Unit，失败返回错误
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // Without a signed-in user, the method fails before any network call.
                val user = _currentUser.value
                    ?: return@withContext Result.failure(Exception("用户未登录"))

                // The account is identified by the current user's stored email, not by a
                // parameter.
                val result = authService.changePassword(user.email, oldPassword, newPassword)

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
                // The service's Result is returned as is, and a thrown error becomes a failure.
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
        try {
            // No session is involved, so no auth state or stored data changes on either outcome.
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

    /**
     * 更新用户资料
     */
    suspend fun updateUserProfile(
        displayName: String?,
        businessName: String?,
        phone: String?,
        avatarUrl: String?
    ): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Each null argument keeps the current value, so this method cannot clear a field to
            // null. For example, phone = null leaves the stored phone as it was.
            val currentUser = _currentUser.value ?: return@withContext Result.failure(Exception("用户未登录"))

            // 构建更新的用户对象
            val updatedUser = currentUser.copy(
                displayName = displayName ?: currentUser.displayName,
                avatarUrl = avatarUrl ?: currentUser.avatarUrl,
                phone = phone ?: currentUser.phone,
                businessName = businessName ?: currentUser.businessName
            )

            // 调用后端API更新资料
            val result = authService.updateProfile(updatedUser)

            // If the service succeeds but returns no user, the locally built updatedUser is saved
            // and published instead.
            if (result.isSuccess) {
                // 后端未返回用户时沿用本地构建的用户对象
                val user = result.getOrNull() ?: updatedUser
                // 保存到本地存储并更新内存状态
                authDataStore.saveUser(user)
                _currentUser.value = user
                _authState.value = AuthState.Authenticated(user)
                Log.i(TAG, "Profile updated successfully")
                Result.success(user)
            } else {
                // On failure, nothing local changes.
                Result.failure(result.exceptionOrNull() ?: Exception("更新失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Profile update error", e)
            Result.failure(e)
        }
    }

    /**
     * 设置错误状态
     */
    fun setAuthError(message: String) {
        // This lets callers outside the sign-in methods put the shared state into Error, for
        // example to show a message on the login screen.
        _authState.value = AuthState.Error(message)
    }

    /**
     * 是否已认证
     */
    fun isAuthenticated(): Boolean {
        // Only the state is checked, so while it is Loading this returns false even if
        // _currentUser is already set.
        return _authState.value is AuthState.Authenticated
    }

    /**
     * 获取当前用户 ID
     */
    fun getCurrentUserId(): String? {
        return _currentUser.value?.id
    }

    /**
     * 获取当前店铺 ID
     */
    fun getCurrentShopId(): String? {
        // This reads the in-memory cache, which always matches currentShopId because of the
        // setter.
        return _cachedShopId
    }

    /**
     * 设置当前店铺 ID（切换店铺时使用）
     */
    fun setCurrentShopId(shopId: String?) {
        Log.i(TAG, "★★★ setCurrentShopId 被调用 ★★★")
        Log.i(TAG, "  - 旧 shopId: $_cachedShopId")
        Log.i(TAG, "  - 新 shopId: $shopId")
        _cachedShopId = shopId
        // A non-null id is persisted so checkStoredAuth can restore it on the next start. A null
        // id also removes the stored copy.
        if (shopId != null) {
            authDataStore.saveShopId(shopId)
            Log.i(TAG, "  - 已保存到本地存储")
        } else {
            authDataStore.clearShopId()
        }
    }

    /**
     * 刷新店铺成员列表及当前选中身份
     */
    suspend fun refreshShopMemberships(): Result<List<ShopMembership>> = withContext(Dispatchers.IO) {
        // On failure, the Result is returned and the flows and ShopOperatorIdentity keep their
        // previous values.
        shopMemberRepository.getMyMemberships().also { result ->
            result.getOrNull()?.let { memberships ->
                _shopMemberships.value = memberships
                // For memberships [A, B] where only B has isCurrent, B is chosen. If none is
                // current, A is chosen. For an empty list, currentShop is null and cacheMembers
                // receives an empty list and a null shop name.
                val currentShop = memberships.firstOrNull { it.isCurrent } ?: memberships.firstOrNull()
                val members = memberships.map { it.member }
                ShopOperatorIdentity.cacheMembers(members, currentShop?.shop?.name)
            }
        }
    }

    /**
     * 移除自己的某条合作店铺身份，若成功则更新本地列表
     */
    suspend fun removeShopMembership(memberId: String): Result<List<ShopMembership>> = withContext(Dispatchers.IO) {
        // Only the list flow is updated. ShopOperatorIdentity and the current shop id are not
        // touched here.
        shopMemberRepository.removeOwnMembership(memberId).also { result ->
            result.getOrNull()?.let { memberships ->
                _shopMemberships.value = memberships
            }
        }
    }

    /**
     * 店员申请加入店铺（使用邀请码）
     */
    suspend fun applyToJoinShop(inviteCode: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            joinShopByInviteCode(inviteCode)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // 协程被取消，返回失败而不是抛出异常
            Log.w(TAG, "Join shop request was cancelled")
            // CancellationException is an Exception subclass, so it has to be caught first. Here
            // cancellation is returned as a failure with a retry message instead of being
            // rethrown.
            Result.failure(Exception("请求超时，请重试", e))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to join shop: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Switching happens in this order: sync the current shop, switch on the server, apply the new
     * shop locally, pull its data, then either keep the new shop or roll back to the previous one.
     */
    suspend fun switchShop(shopId: String): Result<ShopMembership> = withContext(Dispatchers.IO) {
        val previousShopId = _cachedShopId

        val cachedMembership = _shopMemberships.value.firstOrNull { it.shop.id == shopId }
        // Choosing the shop that is already selected and already in the membership list returns
        // the cached membership without any network work.
        if (previousShopId == shopId && cachedMembership != null) {
            return@withContext Result.success(cachedMembership)
        }

        if (!previousShopId.isNullOrBlank()) {
            // The current shop's data must sync before leaving it. If the sync fails, nothing has
            // changed yet and the switch is refused. With no previous shop, this step is skipped.
            val prepareResult = syncService.get().syncAllData()
            if (!prepareResult.success) {
                return@withContext Result.failure(Exception("当前店铺数据尚未同步：${prepareResult.message}"))
            }
        }

        val result = shopMemberRepository.switchShop(shopId)
        if (result.isFailure) {
            return@withContext result
        }

        val membership = result.getOrThrow()
        // The shop id, role and receipt year settings are applied before local data is loaded, so
        // that load and the cloud pull run against the new shop.
        setCurrentShopId(membership.shop.id)
        _userRole.value = membership.member.role.name
        authDataStore.saveUserRole(membership.member.role.name)
        com.caldaria.merchant.utils.ReceiptYearSettingsStore.update(
            membership.shop.receiptYearStartMonth,
            membership.shop.receiptYearStartDay
        )

        _currentUser.value?.id?.let { userId ->
            loadUserDataFromLocal(userId, membership.shop.id)
        }

        val syncResult = syncService.get().pullDataFromCloud()
        // With no previous shop there is nothing to return to, so a failed pull still counts as a
        // successful switch.
        if (syncResult.success || previousShopId.isNullOrBlank()) {
            refreshShopMemberships()
            Result.success(membership)
        } else {
            // Try to return to the previous shop; if that fails, the target shop stays active.
            val rollbackResult = shopMemberRepository.switchShop(previousShopId)
                .onSuccess { rolledBackMembership ->
                    setCurrentShopId(previousShopId)
                    _userRole.value = rolledBackMembership.member.role.name
                    authDataStore.saveUserRole(rolledBackMembership.member.role.name)
                    com.caldaria.merchant.utils.ReceiptYearSettingsStore.update(
                        rolledBackMembership.shop.receiptYearStartMonth,
                        rolledBackMembership.shop.receiptYearStartDay
                    )
                    _currentUser.value?.id?.let { userId ->
                        loadUserDataFromLocal(userId, previousShopId)
                    }
                }
            // Memberships are refreshed after both rollback outcomes, so the isCurrent flags
            // follow whatever the server now holds.
            refreshShopMemberships()
            // A successful rollback means the user is back on the old shop, so the caller gets a
            // failure carrying the sync message. A failed rollback leaves the target shop active
            // and reports success.
            if (rollbackResult.isSuccess) {
                Result.failure(Exception("目标店铺数据同步失败，已返回原店铺：${syncResult.message}"))
            } else {
                Result.success(membership)
            }
        }
    }

    // ==========================================
    // 获取店铺ID
    // ==========================================

    /**
     * 从服务器获取用户的店铺ID并缓存到本地
     * 优先使用当前店铺成员关系；否则只有用户是店铺的有效成员（APPROVED/PENDING）才返回店铺ID
     * 服务器校验失败时临时使用离线缓存的店铺ID，否则返回null
     */
    suspend fun fetchAndCacheShopId(userId: String): String? = withContext(Dispatchers.IO) {
        // Three sources are tried in turn: a membership flagged isCurrent, then the member record
        // looked up by user id, then the stored id as an offline fallback.
        try {
            // The stored id is read before any server call because the last fallback below depends
            // on it.
            val memberResult = authDataStore.getShopId()
            // A failed membership refresh gives null here, and the method moves on to the member
            // lookup.
            val memberships = refreshShopMemberships().getOrNull()
            memberships
                ?.firstOrNull { it.isCurrent }
                ?.let { current ->
                    setCurrentShopId(current.shop.id)
                    // Only this branch also updates the role. The member-record branch below sets
                    // just the shop id.
                    val currentRole = current.member.role.name
                    _userRole.value = currentRole
                    authDataStore.saveUserRole(currentRole)
                    return@withContext current.shop.id
                }
            val member = shopMemberRepository.getMemberByUserId(userId)
            // return@let leaves only the let block, so a member with any other status falls
            // through to the checks below.
            member.getOrNull()?.let { result ->
                if (result.status != MemberStatus.APPROVED && result.status != MemberStatus.PENDING) return@let

                // 用户是该店铺的有效成员，缓存店铺ID
                _cachedShopId = result.shopId
                // _cachedShopId is set directly here rather than through setCurrentShopId, so the
                // id is persisted by this line.
                authDataStore.saveShopId(result.shopId)
                Log.i(TAG, "获取到用户所属店铺: ${result.shopId} (角色: ${result.role}, 状态: ${result.status})")
                return@withContext result.shopId
            }

            // 如果服务器确认用户没有店铺，清除旧缓存
            if (member.isSuccess) {
                // member.isSuccess is also true when a member was found with a status other than
                // APPROVED or PENDING, so that case clears the cache too.
                _cachedShopId = null
                authDataStore.clearShopId()
                Log.w(TAG, "服务器确认用户没有有效店铺，已清除旧店铺缓存")
                return@withContext null
            }

            // 服务器请求失败时只做临时离线恢复
            if (!memberResult.isNullOrBlank()) {
                // This is reached only when the member lookup failed. For example, with stored id
                // s1 and the server unreachable, the cache becomes s1 and the stored copy is left
                // as it was.
                _cachedShopId = memberResult
                Log.w(TAG, "店铺归属校验失败，临时使用离线缓存: $memberResult")
                return@withContext memberResult
            }

            Log.w(TAG, "用户暂未加入任何店铺或已被拒绝")
            return@withContext null
        } catch (e: Exception) {
            // A thrown error returns null without touching the cache or the stored id.
            Log.e(TAG, "获取店铺ID失败", e)
            return@withContext null
        }
    }

    /**
     * 更新用户职位
     */
    fun updateUserPosition(position: String) {
        // This is a local-only change with no server call, and it publishes the new user as
        // Authenticated.
        val currentUser = _currentUser.value ?: return
        val updatedUser = currentUser.copy(position = position)
        _currentUser.value = updatedUser
        _authState.value = AuthState.Authenticated(updatedUser)
        authDataStore.saveUser(updatedUser)
        Log.i(TAG, "用户职位已更新: $position")
    }

    /**
     * 更新用户真实姓名
     */
    fun updateUserRealName(realName: String) {
        val currentUser = _currentUser.value ?: return
        val updatedUser = currentUser.copy(realName = realName)
        _currentUser.value = updatedUser
        _authState.value = AuthState.Authenticated(updatedUser)
        authDataStore.saveUser(updatedUser)
        // The real name is also stored separately from the serialized user.
        authDataStore.saveUserRealName(realName)
        Log.i(TAG, "用户姓名已更新: $realName")
    }

    /**
     * 更新用户信息（本地更新）
     * [realName] 真实姓名
     * [phone] 手机号
     * [businessName] 经营名称
     * [position] 职位
     * [avatarUrl] 头像 URL
     */
    fun updateLocalUserInfo(
        realName: String? = null,
        phone: String? = null,
        businessName: String? = null,
        position: String? = null,
        avatarUrl: String? = null
    ) {
        // As in updateUserProfile, null arguments keep the current values. The separate realName
        // and position keys are written only for arguments that were supplied.
        val currentUser = _currentUser.value ?: return
        val updatedUser = currentUser.copy(
            realName = realName ?: currentUser.realName,
            phone = phone ?: currentUser.phone,
            businessName = businessName ?: currentUser.businessName,
            position = position ?: currentUser.position,
            avatarUrl = avatarUrl ?: currentUser.avatarUrl
        )
        _currentUser.value = updatedUser
        _authState.value = AuthState.Authenticated(updatedUser)
        authDataStore.saveUser(updatedUser)
        if (realName != null) authDataStore.saveUserRealName(realName)
        if (position != null) authDataStore.saveUserPosition(position)
        Log.i(TAG, "用户信息已更新: realName=$realName, phone=$phone, businessName=$businessName, position=$position, avatarUrl=$avatarUrl")

        // 如果 currentUser 不完整，尝试从后端刷新完整用户信息
        CoroutineScope(Dispatchers.IO).launch {
            // currentUser is the snapshot taken before this update. The server fetch happens only
            // when an avatar was supplied and that snapshot's displayName is null or the literal
            // 用户.
            if (avatarUrl != null && (currentUser.displayName == null || currentUser.displayName == "用户")) {
                try {
                    val userResult = authService.getCurrentUser()
                    userResult.onSuccess { freshUser ->
                        val mergedUser = updatedUser.copy(
                            displayName = freshUser.displayName,
                            email = freshUser.email,
                            phone = freshUser.phone
                        )
                        // The merge takes displayName, email and phone from the server, so a phone
                        // passed into this call is replaced by the server's phone.
                        _currentUser.value = mergedUser
                        _authState.value = AuthState.Authenticated(mergedUser)
                        authDataStore.saveUser(mergedUser)
                        Log.i(TAG, "头像更新后已刷新用户信息")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "刷新用户信息失败", e)
                }
            }
        }
    }

    /**
     * 从后端刷新当前登录用户资料，并同步成员扩展字段。
     */
    suspend fun refreshCurrentUserProfile(): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Without a signed-in user, this fails before the network call.
            val localUser = _currentUser.value ?: return@withContext Result.failure(Exception("用户未登录"))
            val freshUserResult = authService.getCurrentUser()
            // On a server failure, the method returns before any local state changes.
            if (freshUserResult.isFailure) {
                return@withContext Result.failure(
                    freshUserResult.exceptionOrNull() ?: Exception("刷新用户资料失败")
                )
            }

            // A successful call without a user falls back to the local user, which leaves the
            // merged fields unchanged.
            val freshUser = freshUserResult.getOrNull() ?: localUser
            val mergedUser = localUser.copy(
                displayName = freshUser.displayName,
                avatarUrl = freshUser.avatarUrl,
                phone = freshUser.phone,
                businessName = freshUser.businessName,
                realName = freshUser.realName,
                position = freshUser.position
            )

            _currentUser.value = mergedUser
            _authState.value = AuthState.Authenticated(mergedUser)
            authDataStore.saveUser(mergedUser)
            // A real name equal to the literal 用户 is not stored under the separate real-name key.
            mergedUser.realName?.takeIf { it != "用户" }?.let {
                authDataStore.saveUserRealName(it)
            }

            // The member sync that follows can still change realName, phone and avatar, so the
            // returned value is read back from _currentUser afterwards.
            syncUserProfileFromMember(mergedUser.id)
            Result.success(_currentUser.value ?: mergedUser)
        } catch (e: Exception) {
            Log.e(TAG, "刷新当前用户资料失败", e)
            Result.failure(e)
        }
    }

    // ========== 用户数据加载 ==========
    
    /**
     * 应用启动时调用 - 自动加载商铺并加载用户数据
     * 流程：
     * 1. 获取并缓存 shop_id
     * 2. 加载本地用户数据
     * 3. 同步用户资料
     */
    suspend fun loadUserDataOnStartup(userId: String) {
        // 步骤1: 获取并缓存 shop_id
        val shopId = fetchAndCacheShopId(userId)
        
        // 步骤2: 使用 shopId 从本地数据库加载用户相关数据
        loadUserDataFromLocal(userId, shopId)
        
        // 步骤3: 从服务器同步用户资料信息
        syncUserProfileFromMember(userId)
    }
    
    /**
     * 从 shop_members 同步用户资料信息（姓名、手机号、头像）
     */
    internal suspend fun syncUserProfileFromMember(userId: String) {
        // This fetches the user from the server, then the shop member record, and merges the two
        // into the current user by priority: server first, then member, then local.
        withContext(Dispatchers.IO) {
            // 先尝试从服务器获取最新的用户信息
            var serverAvatarUrl: String? = null
            var serverRealName: String? = null
            var serverPhone: String? = null
            
            try {
                // If this call fails or throws, all three server values stay null, so member and
                // local values are used below.
                val serverUserResult = authService.getCurrentUser()
                if (serverUserResult.isSuccess) {
                    val serverUser = serverUserResult.getOrNull()
                    serverAvatarUrl = serverUser?.avatarUrl
                    serverRealName = serverUser?.realName
                    serverPhone = serverUser?.phone
                    Log.i(TAG, "★★★ 从服务器获取到用户信息: avatarUrl=$serverAvatarUrl, realName=$serverRealName, phone=$serverPhone")
                }
            } catch (e: Exception) {
                serverAvatarUrl = null
                serverRealName = null
                serverPhone = null
                Log.w(TAG, "★★★ 获取服务器用户信息失败，继续使用本地数据", e)
            }
            
            // 从 shop_members 获取成员信息，同时缓存角色信息
            try {
                // A failed lookup is handled the same way as no member found.
                val member = shopMemberRepository.getMemberByUserId(userId).getOrNull()
                if (member != null) {
                    // 缓存角色信息到 DataStore
                    val roleValue = member.role.name
                    // The role is saved to the store and pushed to the flow before any profile
                    // check. If _currentUser is null, the method returns right after this.
                    authDataStore.saveUserRole(roleValue)
                    _userRole.value = roleValue
                    Log.i(TAG, "★★★ 已缓存并推送用户角色: ${roleValue} (${member.role.displayName})")
                    
                    // 更新用户信息（确保非 null）
                    val currentUser = this@AuthRepository._currentUser.value ?: return@withContext
                    val memberRealName = member.realName
                    val memberPhone = member.phone
                    
                    // 确定最终的值：优先使用服务器返回的数据，如果服务器没有则使用成员数据，最后才使用本地数据
                    val finalRealName: String? = when {
                        // Priority example: server realName null, member realName 用户 and local
                        // realName X gives X. If the member has a different name, that name wins
                        // over X.
                        serverRealName != null -> serverRealName
                        memberRealName != "用户" -> memberRealName
                        else -> currentUser.realName
                    }
                    val finalPhone: String? = when {
                        serverPhone != null -> serverPhone
                        memberPhone != null -> memberPhone
                        else -> currentUser.phone
                    }
                    // The avatar comes from the server or stays local; the member record is not
                    // consulted for it.
                    val finalAvatarUrl: String? = serverAvatarUrl ?: currentUser.avatarUrl
                    
                    // 检查是否有任何需要更新的数据
                    val shouldUpdate = finalRealName != currentUser.realName ||
                                      finalPhone != currentUser.phone ||
                                      finalAvatarUrl != currentUser.avatarUrl
                    
                    // Nothing is emitted or saved unless at least one of the three fields actually
                    // changed.
                    if (shouldUpdate) {
                        val updatedUser = currentUser.copy(
                            realName = finalRealName,
                            phone = finalPhone,
                            avatarUrl = finalAvatarUrl
                        )
                        
                        // 更新内存中的用户状态
                        this@AuthRepository._currentUser.value = updatedUser
                        this@AuthRepository._authState.value = AuthState.Authenticated(updatedUser)
                        
                        // 保存用户信息（包括头像）到 DataStore
                        authDataStore.saveUser(updatedUser)
                        
                        // 额外保存真实姓名
                        if (finalRealName != null && finalRealName != "用户") {
                            // As elsewhere, the literal 用户 is not stored under the separate
                            // real-name key.
                            authDataStore.saveUserRealName(finalRealName)
                        }
                        
                        Log.i(TAG, "★★★ 用户资料已同步: realName=$finalRealName, phone=$finalPhone, avatarUrl=$finalAvatarUrl")
                    } else {
                        Log.d(TAG, "★★★ 用户资料无需更新")
                    }
                } else {
                    // 成员不存在或查询失败，清除角色缓存
                    Log.w(TAG, "★★★ 未找到成员信息，清除角色缓存")
                    // Only the stored role is cleared; the _userRole flow keeps its current value.
                    authDataStore.clearUserRole()
                    
                    // 即使没有成员信息，也更新头像
                    val currentUser = this@AuthRepository._currentUser.value
                    // Without a member record, only the avatar is synced, and only when the server
                    // returned a non-blank value that differs from the local one.
                    if (serverAvatarUrl != null && serverAvatarUrl.isNotBlank() && 
                        currentUser != null && currentUser.avatarUrl != serverAvatarUrl) {
                        val updatedUser = currentUser.copy(avatarUrl = serverAvatarUrl)
                        this@AuthRepository._currentUser.value = updatedUser
                        this@AuthRepository._authState.value = AuthState.Authenticated(updatedUser)
                        authDataStore.saveUser(updatedUser)
                        Log.i(TAG, "★★★ 头像已同步: $serverAvatarUrl")
                    }
                }
            } catch (e: Exception) {
                // Any error in the member step clears the stored role, just as the no-member case
                // does.
                Log.e(TAG, "同步用户资料失败", e)
                // 异常时清除角色缓存
                authDataStore.clearUserRole()
            }
        }
    }
    
    /**
     * 清空内存中的数据（不清空 SharedPreferences）
     */
    private suspend fun clearLocalDatabase(): Int = withContext(Dispatchers.IO) {
        // Only the three in-memory repositories are cleared; stored auth, shop id and role remain.
        // Errors are logged and swallowed, so callers cannot tell a failed clear from a successful
        // one.
        try {
            Log.i(TAG, "开始清空内存数据（保留 SharedPreferences）...")
            
            // 清空所有内存数据
            productRepository.clearAll()
            customerRepository.clearAllCustomers()
            orderRepository.clearAllOrders()
            
            // 这里不清空 SharedPreferences 的数据
            
            Log.i(TAG, "内存数据清空完成（SharedPreferences 数据保留）")
        } catch (e: Exception) {
            Log.e(TAG, "清空内存数据失败", e)
        }
    }
    
    /**
     * Result returned by the WeChat flows. success = true comes with user and hasShop. success =
     * false with needSetup = true carries wechatInfo and the server message for the binding or
     * creation screens.
     */
    data class WeChatLoginResult(
        val success: Boolean,
        val needSetup: Boolean = false,
        val user: User? = null,
        val wechatInfo: ApiAuthService.WeChatInfo? = null,
        val hasShop: Boolean = false,
        val message: String? = null
    )
}
