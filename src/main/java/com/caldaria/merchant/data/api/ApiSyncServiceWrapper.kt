/*
 * Exposes the sync routines of ApiSyncService through an injectable singleton and repackages their
 * results as its own SyncResult. A cloud pull first flushes the pending product queue, then pulls
 * all data, and flushes the queue again only if the pull succeeded. The three outcomes are merged
 * into one result, and syncAllData just copies its single result across.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * API同步服务包装类 (供Hilt依赖注入使用)
 * 提供单例方式访问同步功能
 */
@Singleton
class ApiSyncServiceWrapper @Inject constructor(
    private val authRepository: AuthRepository,
    private val productRepository: ProductRepository,
    private val customerRepository: CustomerRepository,
    private val orderRepository: OrderRepository
) {
    /**
     * 同步结果
     * @property success 是否成功
     * @property message 结果信息
     * @property count 同步数量
     */
    data class SyncResult(
        val success: Boolean,
        val message: String,
        val count: Int = 0
    )

    /**
     * 执行API同步 (下载云端数据)
     */
    suspend fun pullDataFromCloud(): SyncResult {
        Log.d("ApiSyncServiceWrapper", "★★★ 开始云端同步...")
        // 先推送待同步商品队列
        val pendingResult = ApiSyncService.flushPendingProductSyncs()
        Log.d("ApiSyncServiceWrapper", "待同步队列: ${pendingResult.success}, ${pendingResult.message}, count=${pendingResult.count}")
        // 拉取云端数据
        val result = ApiSyncService.pullAllData()
        Log.d("ApiSyncServiceWrapper", "Pull结果: ${result.success}, ${result.message}, count=${result.count}")
        // 拉取成功后再推送一次待同步队列
        val flushResult = if (result.success) ApiSyncService.flushPendingProductSyncs() else null
        if (flushResult != null) {
            Log.d("ApiSyncServiceWrapper", "拉取后再放队列: ${flushResult.success}, ${flushResult.message}, count=${flushResult.count}")
        }
        /**
         * Success needs the pull to succeed and the second flush not to fail. The first flush's
         * outcome is ignored, so a failed initial flush can still yield success.
         */
        val success = result.success && (flushResult?.success != false)
        /**
         * A failed pull reports its own message; otherwise the second flush's message is used.
         */
        val message = when {
            !result.success -> result.message
            flushResult != null -> flushResult.message ?: "同步成功"
            else -> "同步成功"
        }
        /**
         * Example: a pull count of 10, a first flush of 2 and a second flush of 3 give 15. If the
         * pull fails, the second flush is skipped and adds 0.
         */
        val count = result.count + pendingResult.count + (flushResult?.count ?: 0)
        return SyncResult(
            success = success,
            message = message,
            count = count
        )
    }

    /**
     * 执行完整API同步
     */
    suspend fun syncAllData(): SyncResult {
        val result = ApiSyncService.syncAllData()
        return SyncResult(
            success = result.success,
            message = result.message,
            count = result.count
        )
    }
}
