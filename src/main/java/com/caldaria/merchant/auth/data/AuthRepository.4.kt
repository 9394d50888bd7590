package com.caldaria.merchant.auth.data

import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.ShopMembership
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

@Singleton
class AuthRepository @Inject constructor(
    private val authService: ApiAuthService,
    private val authDataStore: AuthDataStore,
    private val productRepository: ProductRepository,
    private val customerRepository: CustomerRepository,
    private val orderRepository: OrderRepository
) {

    companion object {
        private const val TAG = "AuthRepository"
    }

    /**
     * 用户状态
     */
    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * 认证状态
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.NotAuthenticated)

    /**
     * 用户角色
     */
    private val _userRole = MutableStateFlow<String?>(null)

    private val _shopMemberships = MutableStateFlow<List<ShopMembership>>(emptyList())

    /**
     * 创建微信用户
     */
    suspend fun createWeChatUser(
        wechatInfo: ApiAuthService.WeChatInfo,
        displayName: String
    ): Result<WeChatLoginResult> = withContext(Dispatchers.IO) {
        // The state moves to Loading first, and every path then leaves it Authenticated or Error.
        return@withContext try {
            _authState.value = AuthState.Loading

            val result = authService.createWeChatUser(wechatInfo, displayName)

            if (result.isSuccess) {
                // A null response, user or token throws here and is caught below, which sets
                // Error.
                val response = result.getOrNull()!!
                val user = response.user!!
                val token = response.token!!

                // 保存认证信息
                authDataStore.saveAuthToken(token)
                authDataStore.saveUser(user)
                // Set after persisting, so later requests send the new access token.
                ApiConfig.accessToken = token.accessToken

                _currentUser.value = user
                _authState.value = AuthState.Authenticated(user)

                // A newly created user always starts with an incomplete profile.
                Result.success(
                    WeChatLoginResult(
                        success = true,
                        user = user,
                        profileCompleted = false
                    )
                )
            } else {
                // The original exception type is dropped and only its message is passed on.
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
            val result = authService.deleteAccount(confirmation)
            // On failure the session stays signed in and the server's failure is returned
            // unchanged.
            if (result.isFailure) return@withContext result
            // Runs only after the server accepted the deletion, and its result, which is always
            // success, becomes the deletion's result.
            logout()
    }

    /**
     * 退出登录
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            authService.logout()
            // Cleared right after the server call, so no later request carries the old token.
            ApiConfig.accessToken = null

            // 清空内存中的业务数据
            Log.i(TAG, "清空内存数据...")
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

            authDataStore.clearAuth()
            _currentUser.value = null
            _authState.value = AuthState.NotAuthenticated
            Log.i(TAG, "Logout successful, local data cleared")
            Result.success(Unit)
        } catch (e: Exception) {
            // A failed server logout still ends the local session: the token, shop cache,
            // memberships and stored auth are cleared, and success is returned, so callers never
            // see a failed logout.
            Log.e(TAG, "Logout error", e)
            // 仍然清除本地数据
            ApiConfig.accessToken = null
            _cachedShopId = null
            authDataStore.clearShopId()
            _shopMemberships.value = emptyList()
            authDataStore.clearAuth()
            _currentUser.value = null
            _authState.value = AuthState.NotAuthenticated
            Result.success(Unit)
        }
    }
}
