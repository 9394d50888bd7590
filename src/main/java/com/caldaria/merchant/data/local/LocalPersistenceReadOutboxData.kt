/*
 * Reads all sync outbox entries, with migrated set only when the outbox migration marker row
 * exists.
 */
package com.caldaria.merchant.data.local

internal fun LocalPersistence.readOutboxData(database: LocalDatabase): LocalPersistence.OutboxData =
    LocalPersistence.OutboxData(
        migrated = database.localDataDao().migrationState("sync_outbox_shared_preferences_v1") != null,
        entries = database.localDataDao().allOutboxEntries()
    )
