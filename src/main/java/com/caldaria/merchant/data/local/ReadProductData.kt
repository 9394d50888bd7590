package com.caldaria.merchant.data.local

/**
 * migrated depends on the migration marker, so it stays true even with zero product rows.
 */
internal suspend fun LocalDatabase.readProductData(): LocalPersistence.ProductData {
    val dao = localDataDao()
    return LocalPersistence.ProductData(
        migrated = dao.migrationState("products_shared_preferences_v1") != null,
        products = dao.allProducts().map { it.toModel() },
        deletedProductIds = dao.allDeletedProductIds()
    )
}
