/*
 * Wipes and rewrites the product and deleted-id tables from the given lists, and can also record a
 * migration marker holding the product count.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Product

suspend fun LocalDatabase.replaceProductsInTransactionBlock(
    products: List<Product>,
    deletedProductIds: List<DeletedProductIdEntity>,
    markMigration: Boolean
) {
    // No transaction is opened here, so the clears and upserts are atomic only if the caller wraps
    // them in one.
    localDataDao().clearProducts()
    localDataDao().clearDeletedProductIds()
    if (products.isNotEmpty()) {
        localDataDao().upsertProducts(products.map(Product::toLocalEntity))
    }
    if (deletedProductIds.isNotEmpty()) {
        localDataDao().upsertDeletedProductIds(deletedProductIds)
    }
    if (markMigration) {
        localDataDao().upsertMigrationState(
            LocalMigrationStateEntity(
                "products_shared_preferences_v1",
                System.currentTimeMillis(),
                products.size
            )
        )
    }
}
