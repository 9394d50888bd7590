package com.caldaria.merchant.data.local

internal fun LocalPersistence.readDeliveryTaskData(database: LocalDatabase): LocalPersistence.DeliveryTaskData {
    val dao = database.localDataDao()
    // Tasks are built from three table reads. An empty task list can still report
    // migrated.
    return LocalPersistence.DeliveryTaskData(
        migrated = dao.migrationState("delivery_tasks_shared_preferences_v1") != null,
        tasks = DeliveryTaskEntityGraph(
            dao.allDeliveryTasks(),
            dao.allDeliveryTaskProofs(),
            dao.allDeliveryTaskItems()
        ).toModels()
    )
}
