package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Order

/**
 * Returns a database action that rebuilds every order table from the given orders and records the
 * migration.
 */
internal fun replaceOrdersAction(
    orders: List<Order>
): suspend (LocalDatabase) -> Boolean = { database ->
    val graph = orders.toLocalOrderGraph()
    // The existing deleted-order ids are read first so they survive the replace.
    LocalPersistence.replaceOrdersInTransaction(
        db = database,
        graph = graph,
        deletedOrderIds = database.localDataDao().allDeletedOrderIds(),
        markMigration = true
    )
    true
}
