package com.caldaria.merchant.auth.data

import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.model.MemberStatus
import com.caldaria.merchant.data.repository.ShopMemberRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class AuthRepository @Inject constructor(
    private val authService: ApiAuthService,
    private val authDataStore: AuthDataStore,
    private val shopMemberRepository: ShopMemberRepository
) {
    companion object {
        private const val TAG = "AuthRepository"
    }

    /**
     * 当前用户身份
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)

    /**
     * 当前用户信息
     */
    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * 当前用户角色
     */
    private val _userRole = MutableStateFlow("OWNER")

    // ==========================================
    // 获取店铺ID
    // ==========================================

    /**
     * 从服务器获取用户的店铺ID并缓存到本地
     * 优先使用当前店铺成员关系；否则只有用户是店铺的有效成员（APPROVED/PENDING）才返回店铺ID
     * 服务器校验失败时临时使用离线缓存的店铺ID，否则返回null
     */
    suspend fun fetchAndCacheShopId(userId: String): String? = withContext(Dispatchers.IO) {
        try {
            // Read the stored shop ID before any server call; it is used only as an offline
            // fallback when the membership lookup fails.
            val memberResult = authDataStore.getShopId()
            val memberships = refreshShopMemberships().getOrNull()
            // A membership flagged current wins over the member lookup, and its role is saved in
            // memory and on disk before returning.
            memberships
                ?.firstOrNull { it.isCurrent }
                ?.let { current ->
                    setCurrentShopId(current.shop.id)
                    val currentRole = current.member.role.name
                    _userRole.value = currentRole
                    authDataStore.saveUserRole(currentRole)
                    return@withContext current.shop.id
                }
            val member = shopMemberRepository.getMemberByUserId(userId)
            member.getOrNull()?.let { result ->
                if (result.status != MemberStatus.APPROVED && result.status != MemberStatus.PENDING) return@let

                // 用户是该店铺的有效成员，缓存店铺ID
                _cachedShopId = result.shopId
                authDataStore.saveShopId(result.shopId)
                Log.i(TAG, "获取到用户所属店铺: ${result.shopId} (角色: ${result.role}, 状态: ${result.status})")
                return@withContext result.shopId
            }

            // 如果服务器确认用户没有店铺，清除旧缓存
            if (member.isSuccess) {
                _cachedShopId = null
                authDataStore.clearShopId()
                Log.w(TAG, "服务器确认用户没有有效店铺，已清除旧店铺缓存")
                return@withContext null
            }

            // 服务器请求失败时只做临时离线恢复
            if (!memberResult.isNullOrBlank()) {
                _cachedShopId = memberResult
                Log.w(TAG, "店铺归属校验失败，临时使用离线缓存: $memberResult")
                return@withContext memberResult
            }

            Log.w(TAG, "用户暂未加入任何店铺或已被拒绝")
            return@withContext null
        } catch (e: Exception) {
            Log.e(TAG, "获取店铺ID失败", e)
            return@withContext null
        }
    }

    /**
     * 更新用户职位
     */
    fun updateUserPosition(position: String) {
        val currentUser = _currentUser.value ?: return
        val updatedUser = currentUser.copy(position = position)
        _currentUser.value = updatedUser
        // Auth state is replaced alongside the user so both observers see the same object.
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
        // No-op when no user is held; a null argument keeps the existing field value.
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
        // Only non-null name and position are written to their separate keys.
        if (realName != null) authDataStore.saveUserRealName(realName)
        if (position != null) authDataStore.saveUserPosition(position)
        Log.i(TAG, "用户信息已更新: realName=$realName, phone=$phone, businessName=$businessName, position=$position, avatarUrl=$avatarUrl")

        // 如果 currentUser 不完整，尝试从后端刷新完整用户信息
        CoroutineScope(Dispatchers.IO).launch {
            // Refresh only when an avatar was given and the old user had no display name or the
            // "用户" placeholder; the merge builds on updatedUser as captured here.
            if (avatarUrl != null && (currentUser.displayName == null || currentUser.displayName == "用户")) {
                try {
                    val userResult = authService.getCurrentUser()
                    userResult.onSuccess { freshUser ->
                        val mergedUser = updatedUser.copy(
                            displayName = freshUser.displayName,
                            email = freshUser.email,
                            phone = freshUser.phone
                        )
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
            val localUser = _currentUser.value ?: return@withContext Result.failure(Exception("用户未登录"))
            val freshUserResult = authService.getCurrentUser()
            if (freshUserResult.isFailure) {
                return@withContext Result.failure(
                    freshUserResult.exceptionOrNull() ?: Exception("刷新用户资料失败")
                )
            }

            // getOrNull is non-null after the success check; localUser is only a fallback.
            val freshUser = freshUserResult.getOrNull() ?: localUser
            // Copy from localUser so id and unlisted fields like email stay local.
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
            // The "用户" placeholder is never stored as the real name.
            mergedUser.realName?.takeIf { it != "用户" }?.let {
                authDataStore.saveUserRealName(it)
            }

            syncUserProfileFromMember(mergedUser.id)
            // Return the latest user, which the member sync may have replaced.
            Result.success(_currentUser.value ?: mergedUser)
        } catch (e: Exception) {
            Log.e(TAG, "刷新当前用户资料失败", e)
            Result.failure(e)
        }
    }

}
