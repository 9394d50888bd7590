package com.caldaria.merchant.data.local

/**
 * migrated depends on the marker row, not on how many stock records exist.
 */
internal suspend fun LocalDatabase.readStockData(): LocalPersistence.StockData {
    return LocalPersistence.StockData(
        migrated = localDataDao().migrationState("stock_records_shared_preferences_v1") != null,
        records = localDataDao().allStockRecords(),
        pendingDeletes = localDataDao().allPendingStockDeletes()
    )
}
