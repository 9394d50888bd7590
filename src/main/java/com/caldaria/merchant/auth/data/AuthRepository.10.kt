package com.caldaria.merchant.auth.data

import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.ShopMemberRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds the signed-in user, role and auth state in memory, and mirrors them into AuthDataStore and
 * the per-shop data repositories.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val authService: ApiAuthService,
    private val authDataStore: AuthDataStore,
    private val productRepository: ProductRepository,
    private val customerRepository: CustomerRepository,
    private val orderRepository: OrderRepository,
    private val shopMemberRepository: ShopMemberRepository
) {
    
    companion object {
        private const val TAG = "AuthRepository"
    }
    
    /**
     * Starts as Loading; it changes here only when a profile sync changes the user.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    private val _currentUser = MutableStateFlow<User?>(null)
    private val _userRole = MutableStateFlow<String?>(null)
    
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
    private suspend fun syncUserProfileFromMember(userId: String) {
        // Network, DataStore and repository calls all run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // 先尝试从服务器获取最新的用户信息
            var serverAvatarUrl: String? = null
            var serverRealName: String? = null
            var serverPhone: String? = null
            
            try {
                val serverUserResult = authService.getCurrentUser()
                if (serverUserResult.isSuccess) {
                    val serverUser = serverUserResult.getOrNull()
                    serverAvatarUrl = serverUser?.avatarUrl
                    serverRealName = serverUser?.realName
                    serverPhone = serverUser?.phone
                    Log.i(TAG, "★★★ 从服务器获取到用户信息: avatarUrl=$serverAvatarUrl, realName=$serverRealName, phone=$serverPhone")
                }
            } catch (e: Exception) {
                // Clears anything partly set, so a failed server call falls back entirely to
                // member or local data.
                serverAvatarUrl = null
                serverRealName = null
                serverPhone = null
                Log.w(TAG, "★★★ 获取服务器用户信息失败，继续使用本地数据", e)
            }
            
            // 从 shop_members 获取成员信息，同时缓存角色信息
            try {
                // getOrNull turns a failed lookup into null, so both a failure and a missing
                // member take the branch that clears the role.
                val member = shopMemberRepository.getMemberByUserId(userId).getOrNull()
                if (member != null) {
                    // 缓存角色信息到 DataStore
                    val roleValue = member.role.name
                    authDataStore.saveUserRole(roleValue)
                    _userRole.value = roleValue
                    Log.i(TAG, "★★★ 已缓存并推送用户角色: ${roleValue} (${member.role.displayName})")
                    
                    // 更新用户信息（确保非 null）
                    val currentUser = this@AuthRepository._currentUser.value ?: return@withContext
                    val memberRealName = member.realName
                    val memberPhone = member.phone
                    
                    // 确定最终的值：优先使用服务器返回的数据，如果服务器没有则使用成员数据，最后才使用本地数据
                    val finalRealName: String? = when {
                        serverRealName != null -> serverRealName
                        // "用户" counts as a placeholder name, so a member with that name falls back
                        // to the local name.
                        memberRealName != "用户" -> memberRealName
                        else -> currentUser.realName
                    }
                    // Priority is server, then member, then local. For example, a server phone of
                    // null and a member phone of "138" gives "138".
                    val finalPhone: String? = when {
                        serverPhone != null -> serverPhone
                        memberPhone != null -> memberPhone
                        else -> currentUser.phone
                    }
                    // The avatar never comes from member data, only from the server or the local
                    // user.
                    val finalAvatarUrl: String? = serverAvatarUrl ?: currentUser.avatarUrl
                    
                    // 检查是否有任何需要更新的数据
                    val shouldUpdate = finalRealName != currentUser.realName ||
                                      finalPhone != currentUser.phone ||
                                      finalAvatarUrl != currentUser.avatarUrl
                    
                    // The state, auth state and DataStore are written only when at least one field
                    // changed, so an unchanged profile does not re-emit Authenticated.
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
                            authDataStore.saveUserRealName(finalRealName)
                        }
                        
                        Log.i(TAG, "★★★ 用户资料已同步: realName=$finalRealName, phone=$finalPhone, avatarUrl=$finalAvatarUrl")
                    } else {
                        Log.d(TAG, "★★★ 用户资料无需更新")
                    }
                } else {
                    // 成员不存在或查询失败，清除角色缓存
                    Log.w(TAG, "★★★ 未找到成员信息，清除角色缓存")
                    authDataStore.clearUserRole()
                    
                    // 即使没有成员信息，也更新头像
                    val currentUser = this@AuthRepository._currentUser.value
                    // Unlike the member path, a blank server avatar URL is ignored here.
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
                // Any failure in the member step clears the stored role, even one saved earlier in
                // the same step.
                Log.e(TAG, "同步用户资料失败", e)
                // 异常时清除角色缓存
                authDataStore.clearUserRole()
            }
        }
    }
    
    /**
     * 使用 shopId 从本地数据库加载用户数据
     */
    private suspend fun loadUserDataFromLocal(userId: String, shopId: String): Int = withContext(Dispatchers.IO) {
        Log.i(TAG, "开始从本地数据库加载用户数据: userId=$userId, shopId=$shopId")
        
        // 如果商铺 ID 发生变化，清空旧数据
        val currentShopId = authDataStore.getCurrentShopId()
        // Data is cleared only when a previous shop is recorded and differs. On first launch
        // (null), the loaded data is kept.
        if (currentShopId != null && currentShopId != shopId) {
            clearLocalDatabase()
        }
        
        // shopId 是必填字段，始终有值
        val finalShopId = shopId
        
        // 保存当前商铺 ID
        authDataStore.saveCurrentShopId(finalShopId)
        
        // 使用 shopId 从本地数据库加载数据（有 userId 则过滤用户相关数据）
        // 商品：共享模式，不按用户过滤；订单和客户：仍按用户过滤
        productRepository.loadProducts(finalShopId, null)
        // Customers and orders are filtered by user, while products above are shared across the
        // shop (null user).
        customerRepository.loadCustomers(finalShopId, userId)
        orderRepository.loadOrders(finalShopId, userId)
        
        // 从云端同步草稿到本地
        orderRepository.syncDraftsFromServer(finalShopId)
        
        Log.i(TAG, "用户数据加载完成: shopId=$finalShopId")
    }
    
    /**
     * 清空内存中的数据（不清空 SharedPreferences）
     */
    private suspend fun clearLocalDatabase(): Int = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "开始清空内存数据（保留 SharedPreferences）...")
            
            // 清空所有内存数据
            productRepository.clearAll()
            // Each clear runs in order. If one throws, the clears after it are skipped and only a
            // log entry remains.
            customerRepository.clearAllCustomers()
            orderRepository.clearAllOrders()
            
            // 这里不清空 SharedPreferences 的数据
            
            Log.i(TAG, "内存数据清空完成（SharedPreferences 数据保留）")
        } catch (e: Exception) {
            Log.e(TAG, "清空内存数据失败", e)
        }
    }
    
    data class WeChatLoginResult(
        val success: Boolean,
        val needSetup: Boolean = false,
        val user: User? = null,
        val wechatInfo: ApiAuthService.WeChatInfo? = null,
        val hasShop: Boolean = false,
        val message: String? = null
    )
    
}
