/*
 * Runs the post-login sequence for an email user in four steps: resolve the shop ID, sync profile
 * and role, load local data, then pull cloud data. Each step has its own try/catch, so an
 * exception is logged and the next step still runs.
 */
package com.caldaria.merchant.auth.data

import com.caldaria.merchant.auth.data.model.User

/**
 * 邮箱登录后的后续步骤: 获取店铺ID、同步用户资料、加载本地数据、拉取云端数据
 */
internal suspend fun AuthRepository.loginWithEmailStep(user: User): Int {
    val ownerId = user.id

    // Stays null if step 1 throws, and that null is then passed to step 3.
    var shopId: String? = null

    try {
        android.util.Log.i("AuthRepository", "\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605")
        android.util.Log.i("AuthRepository", "★★★ 登录步骤1: 获取用户所属店铺...")
        android.util.Log.i("AuthRepository", "★★★ 用户ID: ${user.id}")
        android.util.Log.i("AuthRepository", "★★★ 用户邮箱: ${user.email}")
        shopId = fetchAndCacheShopId(ownerId)
        android.util.Log.i("AuthRepository", "★★★ 登录步骤1完成:")
        android.util.Log.i("AuthRepository", "★★★   - shopId: $shopId")
        android.util.Log.i("AuthRepository", "★★★   - _cachedShopId: $_cachedShopId")
        android.util.Log.i("AuthRepository", "\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605")
    } catch (e: Exception) {
        android.util.Log.e("AuthRepository", "★★★ 登录步骤1失败: 获取店铺ID异常", e)
    }

    // ✅ 步骤2：同步用户资料和角色
    try {
        android.util.Log.i("AuthRepository", "★★★ 登录步骤2: 同步用户资料和角色...")
        // A failure here is logged and ignored, so steps 3 and 4 still run without a synced role.
        syncUserProfileFromMember(ownerId)
        android.util.Log.i("AuthRepository", "★★★ 登录步骤2完成: 角色已缓存")
    } catch (e: Exception) {
        android.util.Log.e("AuthRepository", "★★★ 登录步骤2异常: 同步用户资料失败", e)
    }

    // ✅ 步骤3：加载本地数据
    try {
        android.util.Log.i("AuthRepository", "★★★ 登录步骤3: 加载本地数据...")
        loadUserDataFromLocal(ownerId, shopId)
        android.util.Log.i("AuthRepository", "★★★ 登录步骤3完成")
    } catch (e: Exception) {
        android.util.Log.e("AuthRepository", "★★★ 登录步骤3失败: 加载本地数据异常", e)
    }

    // ✅ 步骤4：拉取云端数据
    return try {
        // 日志中显示当前缓存的 shopId
        val currentShopId = _cachedShopId
        // _cachedShopId is read here only for the log, because the pull call takes no shop ID
        // argument.
        android.util.Log.i("AuthRepository", "★★★ 登录步骤4: 拉取云端数据... (当前shopId=$currentShopId)")
        val result = syncService.get().pullDataFromCloud()
        // A pull that reports success false is only logged as a warning and is not thrown.
        if (result.success) {
            android.util.Log.i("AuthRepository", "★★★ 登录步骤4完成: 拉取成功 count=${result.count}")
        } else {
            android.util.Log.w("AuthRepository", "★★★ 登录步骤4失败: ${result.message}")
        }
    } catch (e: Exception) {
        android.util.Log.e("AuthRepository", "★★★ 登录步骤4异常: 拉取云端数据失败", e)
    }
}
