/*
 * Returns an action that replaces stored delivery tasks with the given ones, always marking the
 * migration done, then yields true.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.DeliveryTask

internal fun replaceDeliveryTasksAction(
    tasks: List<DeliveryTask>
): suspend (LocalDatabase) -> Boolean = { database ->
    LocalPersistence.replaceDeliveryTasksInTransaction(
        db = database,
        graph = tasks.toLocalDeliveryTaskGraph(),
        markMigration = true
    )
    true
}
