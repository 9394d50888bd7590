package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.StockRecord

// Pushes a new stock record to the cloud and, on success, refreshes its product from the cloud
internal suspend fun syncNewStockRecord(newRecord: StockRecord) {
    try {
        val recordResult = ApiSyncService.syncSingleStockRecord(newRecord)
        if (recordResult.success) {
            // The product refresh runs only after the record upload reports success.
            ApiSyncService.refreshSingleProductFromCloud(newRecord.productId)
        }
    } catch (e: Exception) {
        // Exceptions from either call are logged and swallowed, never rethrown to callers.
        Log.e("StockRepository", "库存记录同步失败", e)
    }
}
