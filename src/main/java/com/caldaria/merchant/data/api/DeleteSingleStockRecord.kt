package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.api.ApiSyncService.SyncResult

/**
 * Always fails: stock records are undone by a compensating reverse entry, never deleted.
 */
private suspend fun deleteSingleStockRecord(): SyncResult {
    return SyncResult(
        success = false,
        message = "库存流水不能直接删除，请使用反向补偿流水撤销"
    )
}
