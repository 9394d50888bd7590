/*
 * Clears and refills the purchase batch table; with markMigration, it also stores a migration
 * marker holding the batch count.
 */
package com.caldaria.merchant.data.local

suspend fun LocalDatabase.replacePurchaseBatchesInTransactionBlock(
    batches: List<PurchaseBatchEntity>,
    markMigration: Boolean
) {
    // Opens no transaction itself, so atomicity depends on the caller.
    localDataDao().clearPurchaseBatches()
    if (batches.isNotEmpty()) {
        localDataDao().upsertPurchaseBatches(batches)
    }
    if (markMigration) {
        localDataDao().upsertMigrationState(
            LocalMigrationStateEntity(
                "purchase_batches_shared_preferences_v1",
                System.currentTimeMillis(),
                batches.size
            )
        )
    }
}
