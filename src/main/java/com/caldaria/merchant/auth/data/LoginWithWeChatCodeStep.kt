/*
 * Runs the same four post-login steps for a WeChat user, each guarded so a failure is logged and
 * the rest continue. It returns the cloud pull result, or null when the pull throws.
 */
package com.caldaria.merchant.auth.data

import com.caldaria.merchant.auth.data.model.User

/**
 * 微信登录后的后续步骤: 获取店铺ID、同步用户资料、加载本地数据、拉取云端数据
 */
internal suspend fun AuthRepository.loginWithWeChatCodeStep(user: User): Any? {
    val ownerId = user.id

    // ✅ 步骤1：获取店铺ID
    try {
        fetchAndCacheShopId(ownerId)
    } catch (e: Exception) {
        android.util.Log.e("AuthRepository", "获取店铺ID失败", e)
    }

    // ✅ 步骤2：同步用户资料和角色
    try {
        syncUserProfileFromMember(ownerId)
    } catch (e: Exception) {
        android.util.Log.e("AuthRepository", "同步用户资料失败", e)
    }

    // ✅ 步骤3：加载本地数据
    try {
        // Step 1's return value is discarded, so the shop ID comes from the _cachedShopId field
        // instead.
        loadUserDataFromLocal(ownerId, _cachedShopId)
    } catch (e: Exception) {
        android.util.Log.e("AuthRepository", "加载本地数据失败", e)
    }

    // ✅ 步骤4：拉取云端数据
    return try {
        syncService.get().pullDataFromCloud()
    } catch (e: Exception) {
        android.util.Log.e("AuthRepository", "拉取云端数据失败", e)
        null
    }
}
