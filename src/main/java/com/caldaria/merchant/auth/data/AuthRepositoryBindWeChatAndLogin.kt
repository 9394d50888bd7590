/*
 * Runs four sync steps in a fixed order after WeChat binding. Each step is in its own try block,
 * so a failing step is swallowed and the later steps still run.
 */
package com.caldaria.merchant.auth.data

import com.caldaria.merchant.auth.data.model.User

/**
 * 微信登录绑定后：拉取云端数据并重新加载本地数据
 */
internal suspend fun AuthRepository.bindWeChatAndLoginPull(user: User) {
    // 步骤1：刷新 shopId
    try {
        fetchAndCacheShopId(user.id)
    } catch (e: Exception) {
        }

    // 步骤1.5：同步用户资料
    try {
        syncUserProfileFromMember(user.id)
    } catch (e: Exception) {
        }

    // 步骤2：重新加载本地数据
    try {
        // Reads _cachedShopId only after fetchAndCacheShopId has had its chance to run.
        loadUserDataFromLocal(user.id, _cachedShopId)
    } catch (e: Exception) {
        }

    // 步骤3：从云端拉取最新数据
    try {
        syncService.get().pullDataFromCloud()
    } catch (e: Exception) {
        }
}
