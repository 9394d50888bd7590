package com.caldaria.merchant.auth.data

import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiSyncService

/**
 * 手机验证码登录后的数据同步
 *
 * 1. 缓存 shopId
 * 2. 同步 member 资料
 * 3. 从本地加载数据
 * 4. 从云端拉取最新数据
 * 5. 推送待同步的商品数据到云端
 *
 * @param authResponse 登录响应
 * @return 同步结果
 */
suspend fun AuthRepository.syncAfterLogin(
    authResponse: ApiAuthService.AuthResponse
): Result<ApiSyncService.SyncResult> {
    // 1. 获取并缓存 shopId
    runCatching { fetchAndCacheShopId(authResponse.user.id) }.getOrElse { }

    // 2. 同步 member 资料
    runCatching { syncUserProfileFromMember(authResponse.user.id) }.getOrElse { }

    // 3. 从本地加载数据到内存
    runCatching { loadUserDataFromLocal(authResponse.user.id, _cachedShopId) }.getOrElse { }

    // 4. 从云端拉取最新数据
    runCatching {
        // Failures in steps 1–4 are discarded so later steps still run. The returned Result
        // reflects only the product flush.
        syncService.get().pullDataFromCloud()
    }.getOrElse { }

    // 5. 推送待同步的商品数据到云端
    return runCatching { ApiSyncService.flushPendingProductSyncs() }
}
