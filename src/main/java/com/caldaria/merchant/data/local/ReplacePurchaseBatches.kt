/*
 * Replaces all stored purchase batches through LocalPersistence with markMigration set, then
 * returns true.
 */
package com.caldaria.merchant.data.local

suspend fun LocalDatabase.replacePurchaseBatches(batches: List<PurchaseBatchEntity>): Boolean {
    LocalPersistence.replacePurchaseBatchesInTransaction(
        db = this,
        batches = batches,
        markMigration = true
    )
    return true
}
