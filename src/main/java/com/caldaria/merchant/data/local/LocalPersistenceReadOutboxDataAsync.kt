/*
 * Suspending variant of the outbox read, with the same marker check and the same entry query.
 */
package com.caldaria.merchant.data.local

internal suspend fun LocalPersistence.readOutboxDataAsync(database: LocalDatabase): LocalPersistence.OutboxData =
    LocalPersistence.OutboxData(
        migrated = database.localDataDao().migrationState("sync_outbox_shared_preferences_v1") != null,
        entries = database.localDataDao().allOutboxEntries()
    )
