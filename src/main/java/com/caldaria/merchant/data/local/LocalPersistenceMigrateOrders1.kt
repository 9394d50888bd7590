/*
 * Imports orders and the ids of deleted orders into the Room database once, guarded by a
 * migration-state row for the orders key.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Order

internal class LocalPersistenceMigrateOrders1(
    private val orders: List<Order>,
    private val deletedOrderIds: List<DeletedOrderIdEntity>
) {
    suspend operator fun invoke(database: LocalDatabase): Boolean {
        if (database.localDataDao().migrationState("orders_shared_preferences_v1") != null) {
            return true
        }
        // Orders are first converted with toLocalOrderGraph, while the deleted ids are passed
        // through unchanged.
        LocalPersistence.replaceOrdersInTransaction(
            db = database,
            graph = orders.toLocalOrderGraph(),
            deletedOrderIds = deletedOrderIds,
            markMigration = true
        )
        return true
    }
}
