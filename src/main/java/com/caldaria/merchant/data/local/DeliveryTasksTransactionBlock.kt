/*
 * Returns an unrun suspend lambda that swaps every stored delivery task, proof and item for the
 * given graph, optionally marking the migration done; it opens no transaction itself.
 */
package com.caldaria.merchant.data.local

/**
 * Proofs and items are cleared before tasks and inserted after them; an empty graph leaves all
 * three tables empty.
 */
internal fun deliveryTasksTransactionBlock(
    database: LocalDatabase,
    graph: DeliveryTaskEntityGraph,
    markMigration: Boolean
): suspend () -> Unit = {
    val dao = database.localDataDao()
    dao.clearDeliveryTaskProofs()
    dao.clearDeliveryTaskItems()
    dao.clearDeliveryTasks()
    if (graph.tasks.isNotEmpty()) dao.upsertDeliveryTasks(graph.tasks)
    if (graph.proofs.isNotEmpty()) dao.upsertDeliveryTaskProofs(graph.proofs)
    if (graph.items.isNotEmpty()) dao.upsertDeliveryTaskItems(graph.items)
    if (markMigration) {
        // sourceCount records tasks only, not their proofs or items.
        dao.upsertMigrationState(
            LocalMigrationStateEntity(
                migrationId = "delivery_tasks_shared_preferences_v1",
                completedAt = System.currentTimeMillis(),
                sourceCount = graph.tasks.size
            )
        )
    }
}
