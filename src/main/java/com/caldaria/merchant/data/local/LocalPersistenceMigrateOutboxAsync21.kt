/*
 * Upserts outbox entries when there are any, then stores a migration row with the current time and
 * the entry count.
 */
package com.caldaria.merchant.data.local

internal class LocalPersistenceMigrateOutboxAsync21(
    private val entries: List<SyncOutboxEntity>,
    private val db: LocalDatabase
) {
    suspend operator fun invoke() {
        if (entries.isNotEmpty()) db.localDataDao().upsertOutbox(entries)
        // This row is written even for zero entries, so an empty import still counts as done.
        db.localDataDao().upsertMigrationState(
            LocalMigrationStateEntity(
                "sync_outbox_shared_preferences_v1",
                System.currentTimeMillis(),
                entries.size
            )
        )
    }
}
