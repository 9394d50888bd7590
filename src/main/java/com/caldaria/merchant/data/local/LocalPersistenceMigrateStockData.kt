/*
 * Runs the stock data replacement once, and skips it when its migration marker row already exists.
 */
package com.caldaria.merchant.data.local

internal suspend fun LocalPersistence.migrateStockData(
    database: LocalDatabase,
    records: List<StockRecordEntity>,
    pendingDeletes: List<PendingStockRecordDeleteEntity>
): Boolean {
    if (database.localDataDao().migrationState("stock_records_shared_preferences_v1") != null) return true
    replaceStockDataInTransaction(database, records, pendingDeletes, markMigration = true)
    // Returns true whether or not the copy ran.
    return true
}
