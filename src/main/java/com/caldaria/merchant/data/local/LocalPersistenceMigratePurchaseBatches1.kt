/*
 * Imports purchase batch entities into the Room database once, skipping when the purchase-batch
 * migration key is already recorded.
 */
package com.caldaria.merchant.data.local

internal class LocalPersistenceMigratePurchaseBatches1(
    private val batches: List<PurchaseBatchEntity>
) {
    suspend operator fun invoke(database: LocalDatabase): Boolean {
        if (database.localDataDao().migrationState("purchase_batches_shared_preferences_v1") != null) {
            return true
        }
        LocalPersistence.replacePurchaseBatchesInTransaction(
            db = database,
            batches = batches,
            markMigration = true
        )
        // Returns true on both paths, so a caller cannot tell whether any rows were written.
        return true
    }
}
