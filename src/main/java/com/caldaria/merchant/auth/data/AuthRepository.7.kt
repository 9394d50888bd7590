package com.caldaria.merchant.auth.data

import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.model.ShopMembership
import com.caldaria.merchant.data.model.ShopOperatorIdentity
import com.caldaria.merchant.data.repository.ShopMemberRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One instance means every caller observes the same state flows and shop id.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val authService: ApiAuthService,
    private val authDataStore: AuthDataStore,
    private val shopMemberRepository: ShopMemberRepository
) {
    companion object {
        private const val TAG = "AuthRepository"
    }

    // 认证状态流
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState

    // 用户状态流
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser

    // 店铺成员身份列表
    private val _shopMemberships = MutableStateFlow<List<ShopMembership>>(emptyList())
    val shopMemberships: StateFlow<List<ShopMembership>> = _shopMemberships

    // 当前选择的店铺 ID 的内存缓存
    private var _cachedShopId: String? = null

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
            // Without a signed-in user no backend call is made. Null arguments keep the current
            // values, so no field can be cleared through this method.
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

            if (result.isSuccess) {
                // 后端未返回用户时沿用本地构建的用户对象
                val user = result.getOrNull() ?: updatedUser
                // 保存到本地存储并更新内存状态
                authDataStore.saveUser(user)
                _currentUser.value = user
                // Any successful update leaves the state Authenticated, whatever it was before.
                _authState.value = AuthState.Authenticated(user)
                Log.i(TAG, "Profile updated successfully")
                Result.success(user)
            } else {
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
        _authState.value = AuthState.Error(message)
    }

    /**
     * 是否已认证
     */
    fun isAuthenticated(): Boolean {
        // Idle, Error and any other state count as not authenticated.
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
        // This is the in-memory value only; it stays null until setCurrentShopId runs in this
        // process.
        return _cachedShopId
    }

    /**
     * 设置当前店铺 ID（切换店铺时使用）
     */
    fun setCurrentShopId(shopId: String?) {
        Log.i(TAG, "★★★ setCurrentShopId 被调用 ★★★")
        Log.i(TAG, "  - 旧 shopId: $_cachedShopId")
        Log.i(TAG, "  - 新 shopId: $shopId")
        // A null id also removes the stored id, so the memory and stored values stay in step.
        _cachedShopId = shopId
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
        // On failure the previous membership list and cached operator identity stay as they were.
        shopMemberRepository.getMyMemberships().also { result ->
            result.getOrNull()?.let { memberships ->
                _shopMemberships.value = memberships
                // The shop flagged as current wins, otherwise the first entry is used; an empty
                // list caches no members and a null shop name.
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
        // Only the list flow is replaced here; the operator identity cache is not refreshed by
        // this call.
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
            authService.applyToJoinShop(inviteCode)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // 协程被取消，返回失败而不是抛出异常
            Log.w(TAG, "Join shop request was cancelled")
            Result.failure(Exception("请求超时，请重试", e))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to join shop: ${e.message}", e)
            Result.failure(e)
        }
    }
}
