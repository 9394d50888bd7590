/*
 * Replaces all stored stock records and pending stock deletes with the given lists, and can also
 * record a migration-state row.
 */
package com.caldaria.merchant.data.local

internal class ReplaceStockDataInTransactionBlock(
    private val db: LocalDatabase,
    private val records: List<StockRecordEntity>,
    private val pendingDeletes: List<PendingStockRecordDeleteEntity>,
    private val markMigration: Boolean
) {
    fun invoke() {
        val dao = db.localDataDao()
        // Both tables are cleared before anything is written, so the result replaces earlier data
        // rather than merging with it.
        dao.clearStockRecords()
        dao.clearPendingStockDeletes()
        if (records.isNotEmpty()) {
            dao.upsertStockRecords(records)
        }
        if (pendingDeletes.isNotEmpty()) {
            dao.upsertPendingStockDeletes(pendingDeletes)
        }
        if (markMigration) {
            // The row stores records.size as its count, so 3 records give 3 and an empty list
            // gives 0.
            dao.upsertMigrationState(
                LocalMigrationStateEntity(
                    "stock_records_shared_preferences_v1",
                    System.currentTimeMillis(),
                    records.size
                )
            )
        }
    }
}
