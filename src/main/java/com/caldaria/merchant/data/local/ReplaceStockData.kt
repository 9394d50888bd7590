/*
 * Replaces stock records and pending deletes through LocalPersistence with a final true argument,
 * then returns true.
 */
package com.caldaria.merchant.data.local

suspend fun LocalDatabase.replaceStockData(
    records: List<StockRecordEntity>,
    pendingDeletes: List<PendingStockRecordDeleteEntity>
): Boolean {
    LocalPersistence.replaceStockDataInTransaction(
        this,
        records,
        pendingDeletes,
        true
    )
    return true
}
