/*
 * Imports delivery tasks into the Room database once, guarded by a migration-state row for the
 * delivery-task key.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.DeliveryTask

internal class LocalPersistenceMigrateDeliveryTasks1(
    private val tasks: List<DeliveryTask>
) {
    suspend operator fun invoke(database: LocalDatabase): Boolean {
        // Any stored row for this key, whatever it holds, counts as already migrated.
        if (database.localDataDao().migrationState("delivery_tasks_shared_preferences_v1") != null) {
            return true
        }
        LocalPersistence.replaceDeliveryTasksInTransaction(
            db = database,
            graph = tasks.toLocalDeliveryTaskGraph(),
            markMigration = true
        )
        // Returns true on both paths, so failures only surface as thrown exceptions.
        return true
    }
}
