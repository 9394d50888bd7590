/*
 * Builds the purchase batch data; migrated depends only on the marker row, not on how many batches
 * exist.
 */
package com.caldaria.merchant.data.local

internal suspend fun LocalDatabase.readPurchaseBatchData(): LocalPersistence.PurchaseBatchData {
    return LocalPersistence.PurchaseBatchData(
        migrated = localDataDao().migrationState("purchase_batches_shared_preferences_v1") != null,
        batches = localDataDao().allPurchaseBatches()
    )
}
