package com.caldaria.merchant.auth.data

import android.content.Context
import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.AuthToken
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.auth.utils.AuthErrorMessages
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncServiceWrapper
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.ShopMembership
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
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
    private val authService: ApiAuthService,
    private val authDataStore: AuthDataStore,
    private val productRepository: ProductRepository,
    private val customerRepository: CustomerRepository,
    private val orderRepository: OrderRepository,
    private val shopMemberRepository: ShopMemberRepository,
    private val shopRepository: ShopRepository,
    private val syncService: Lazy<ApiSyncServiceWrapper>
) {
    /**
     * 内存中缓存的店铺ID，更新时同步到店铺ID流
     */
    private var _cachedShopId: String? = null
        set(value) {
            // Assigning the cache also publishes to currentShopId, so the two never differ after a
            // write.
            field = value
            _currentShopId.value = value
        }
    // 待绑定的微信用户信息
    private var _pendingWeChatInfo: ApiAuthService.WeChatInfo? = null

    // 认证状态流
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    // 当前用户流
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    // 当前用户角色流
    private val _userRole = MutableStateFlow<String?>(null)
    val userRole: StateFlow<String?> = _userRole.asStateFlow()

    // 当前用户所有商铺列表
    private val _shopMemberships = MutableStateFlow<List<ShopMembership>>(emptyList())
    val shopMemberships: StateFlow<List<ShopMembership>> = _shopMemberships.asStateFlow()

    // 当前选中的商铺ID流
    private val _currentShopId = MutableStateFlow<String?>(null)
    val currentShopId: StateFlow<String?> = _currentShopId.asStateFlow()

    companion object {
        private const val TAG = "AuthRepository"
    }

    init {
        // 监听Token失效事件，自动登出
        ApiConfig.setSessionInvalidationHandler {
            // Runs whenever the token is invalidated, even during startup, since it is registered
            // before the stored session is checked.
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
        val storedToken = authDataStore.getAuthToken()
        var user = authDataStore.getStoredUser()

        if (storedToken != null && user != null) {
            // expiresAt is in epoch milliseconds; a token expiring exactly now counts as expired.
            if (storedToken.expiresAt > System.currentTimeMillis()) {
                // Token有效，恢复状态
                _currentUser.value = user
                // The UI sees Authenticated from stored data at once, before any network refresh
                // or shop check.
                _authState.value = AuthState.Authenticated(user)
                _userRole.value = authDataStore.getUserRole()
                ApiConfig.setAuthToken(storedToken)

                // 从本地存储读取店铺ID
                var shopId = authDataStore.getShopId()
                // A blank stored shop ID is treated as missing, so the cache stays null until the
                // background fetch.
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
                        // On failure only a log is written and any shop ID restored from storage
                        // stays in place.
                        val checkedShopId = fetchAndCacheShopId(user.id)
                        Log.i(TAG, "后台校验到店铺ID: $checkedShopId")
                    } catch (e: Exception) {
                        Log.e(TAG, "后台获取店铺ID失败", e)
                    }
                }
            } else {
                // Token过期，尝试刷新
                GlobalScope.launch {
                    // Nothing in this branch moves authState off Loading.
                    refreshToken(storedToken.refreshToken)
                }
            }
        } else {
            // A token without a stored user, or a user without a token, counts as signed out.
            _authState.value = AuthState.NotAuthenticated
        }
    }

    // ==================== 登录注册 ====================

    /**
     * 邮箱登录 - 使用协程优化，确保所有数据保存完成后再返回
     */
    suspend fun loginWithEmail(email: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Observers see Loading for the whole network call.
            _authState.value = AuthState.Loading

            val result = authService.loginWithEmail(email, password)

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
                        // Authenticated is set only after this returns, so navigation waits for
                        // the post-login setup, and caller cancellation cannot cut it short.
                        finishLogin(user)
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
            // Exceptions thrown while saving or during setup land here and show the raw message.
            val errorMsg = e.message ?: "登录时发生错误"
            _authState.value = AuthState.Error(errorMsg)
            Log.e(TAG, "Login error", e)
            Result.failure(e)
        }
    }

}
