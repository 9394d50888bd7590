/*
 * Reads orders, deleted order ids and whether the orders migration marker row exists, and returns
 * them together as one OrderData value.
 */
package com.caldaria.merchant.data.local

internal fun LocalPersistence.readOrderData(database: LocalDatabase): LocalPersistence.OrderData {
    val dao = database.localDataDao()
    return LocalPersistence.OrderData(
        migrated = dao.migrationState("orders_shared_preferences_v1") != null,
        orders = readOrderGraph(dao).toModels(),
        deletedOrderIds = dao.allDeletedOrderIds()
    )
}
