/*
 * Imports products and the ids of deleted products into the Room database once, guarded by a
 * migration-state row for the products key.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Product

internal class LocalPersistenceMigrateProducts1(
    private val products: List<Product>,
    private val deletedProductIds: List<DeletedProductIdEntity>
) {
    suspend operator fun invoke(database: LocalDatabase): Boolean {
        if (database.localDataDao().migrationState("products_shared_preferences_v1") != null) {
            return true
        }
        // Products are passed as they are, with no graph conversion like the order and
        // delivery-task imports use.
        LocalPersistence.replaceProductsInTransaction(
            db = database,
            products = products,
            deletedProductIds = deletedProductIds,
            markMigration = true
        )
        return true
    }
}
