/*
 * Replaces stored products, carrying forward the stored deleted product ids plus those of incoming
 * products flagged isDeleted.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Product

suspend fun LocalDatabase.replaceProducts(products: List<Product>): Boolean {
    val incomingDeletedIds = products
        .filter { product -> product.isDeleted }
        .map { product ->
            deletedProductIdEntity(
                product.id,
                product.shopId,
                product.userId,
                product.updatedAt
            )
        }
    LocalPersistence.replaceProductsInTransaction(
        db = this,
        products = products,
        deletedProductIds = (localDataDao().allDeletedProductIds() + incomingDeletedIds).distinctBy { entity ->
            entity.productId
        },
        markMigration = true
    )
    return true
}
