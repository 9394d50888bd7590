/*
 * Returns an unrun suspend lambda that wipes fourteen order tables and refills them from an order
 * graph plus a deleted-id list, optionally recording the migration. It opens no transaction
 * itself, so the wipe and refill are atomic only when the caller runs it inside one. Tables for
 * order parts such as items, proofs and receipts are cleared before orders and filled after them.
 */
package com.caldaria.merchant.data.local

/**
 * The deleted-order id table is cleared and then refilled only from deletedOrderIds, so any id
 * left out of that list is lost; pass the current ids to keep them. Each upsert is skipped for an
 * empty list. An empty graph with no ids therefore leaves every table empty, while the migration
 * row still records sourceCount 0.
 */
internal fun ordersTransactionBlock(
    database: LocalDatabase,
    graph: OrderEntityGraph,
    deletedOrderIds: List<DeletedOrderIdEntity>,
    markMigration: Boolean
): suspend () -> Unit = {
    val dao = database.localDataDao()
    dao.clearOrderDeliveryProofs()
    dao.clearOrderDeliveryItems()
    dao.clearOrderDeliveryBatches()
    dao.clearOrderPaperReceipts()
    dao.clearOrderReturnProofs()
    dao.clearOrderReturnItems()
    dao.clearOrderReturnRecords()
    dao.clearOrderRestockItems()
    dao.clearOrderRestockRecords()
    dao.clearOrderPaymentRecords()
    dao.clearOrderSnapshots()
    dao.clearOrderItems()
    dao.clearOrders()
    dao.clearDeletedOrderIds()
    if (graph.orders.isNotEmpty()) dao.upsertOrders(graph.orders)
    if (graph.orderItems.isNotEmpty()) dao.upsertOrderItems(graph.orderItems)
    if (graph.deliveryBatches.isNotEmpty()) dao.upsertOrderDeliveryBatches(graph.deliveryBatches)
    if (graph.deliveryItems.isNotEmpty()) dao.upsertOrderDeliveryItems(graph.deliveryItems)
    if (graph.deliveryProofs.isNotEmpty()) dao.upsertOrderDeliveryProofs(graph.deliveryProofs)
    if (graph.paperReceipts.isNotEmpty()) dao.upsertOrderPaperReceipts(graph.paperReceipts)
    if (graph.returnRecords.isNotEmpty()) dao.upsertOrderReturnRecords(graph.returnRecords)
    if (graph.returnItems.isNotEmpty()) dao.upsertOrderReturnItems(graph.returnItems)
    if (graph.returnProofs.isNotEmpty()) dao.upsertOrderReturnProofs(graph.returnProofs)
    if (graph.restockRecords.isNotEmpty()) dao.upsertOrderRestockRecords(graph.restockRecords)
    if (graph.restockItems.isNotEmpty()) dao.upsertOrderRestockItems(graph.restockItems)
    if (graph.paymentRecords.isNotEmpty()) dao.upsertOrderPaymentRecords(graph.paymentRecords)
    if (graph.snapshots.isNotEmpty()) dao.upsertOrderSnapshots(graph.snapshots)
    if (deletedOrderIds.isNotEmpty()) dao.upsertDeletedOrderIds(deletedOrderIds)
    if (markMigration) {
        // sourceCount records orders only, not their child rows.
        dao.upsertMigrationState(
            LocalMigrationStateEntity(
                migrationId = "orders_shared_preferences_v1",
                completedAt = System.currentTimeMillis(),
                sourceCount = graph.orders.size
            )
        )
    }
}
