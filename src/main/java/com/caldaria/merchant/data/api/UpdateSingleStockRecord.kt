package com.caldaria.merchant.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 库存流水不允许直接修改，始终返回失败结果 */
suspend fun updateSingleStockRecord(): ApiSyncService.SyncResult = withContext(Dispatchers.IO) {
    // Always fails; no request is sent.
    ApiSyncService.SyncResult(false, "库存流水不能直接修改，请撤销原流水后重新录入")
}
