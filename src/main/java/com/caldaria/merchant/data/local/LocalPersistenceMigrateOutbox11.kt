/*
 * Writes the outbox entries, then records the migration; the caller wraps both writes in one
 * transaction.
 */
package com.caldaria.merchant.data.local

internal class LocalPersistenceMigrateOutbox11(
    private val entries: List<SyncOutboxEntity>,
    private val db: LocalDatabase
) {
    suspend operator fun invoke() {
        // An empty list skips the upsert but still records the migration, with a count of 0.
        if (entries.isNotEmpty()) db.localDataDao().upsertOutbox(entries)
        db.localDataDao().upsertMigrationState(
            LocalMigrationStateEntity(
                "sync_outbox_shared_preferences_v1",
                System.currentTimeMillis(),
                entries.size
            )
        )
    }
}
