package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockOutRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 同步库存数据到服务器（全量同步）
 */
internal suspend fun syncInventoryData(): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    try {
        // Checked before loading the repositories, so a logged-out user sends nothing.
        if (!ApiConfig.isConfigured()) {
            return@withContext ApiSyncService.SyncResult(false, "用户未登录")
        }
        
        val allBatches = PurchaseBatchRepository.getAllBatches()
        val allStockOutRecords = StockOutRepository.getAllRecords()
        
        Log.d("ApiSyncService", "★★★ 开始同步库存数据: ${allBatches.size}个批次, ${allStockOutRecords.size}个出库记录")
        
        // 逐个同步
        var successCount = 0
        var failCount = 0
        
        // Each record is sent on its own; a failure only raises failCount and the loop goes on.
        allBatches.forEach { batch ->
            val result = ApiSyncService.syncPurchaseBatch(batch)
            if (result.success) successCount++ else failCount++
        }
        
        allStockOutRecords.forEach { record ->
            val result = ApiSyncService.syncStockOutRecord(record)
            if (result.success) successCount++ else failCount++
        }
        
        Log.d("ApiSyncService", "★★★ 库存数据同步完成: 成功$successCount, 失败$failCount")
        // Success is true even when some items failed; only an exception gives false. The third
        // value is the number of items sent successfully.
        ApiSyncService.SyncResult(true, "库存数据同步完成", successCount)
    } catch (e: Exception) {
        Log.e("ApiSyncService", "库存数据同步异常", e)
        ApiSyncService.SyncResult(false, e.message ?: "未知错误")
    }
}
