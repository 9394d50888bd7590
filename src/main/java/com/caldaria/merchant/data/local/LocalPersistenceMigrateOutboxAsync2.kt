/*
 * Guards on the shared outbox key, then runs the write in a single Room transaction, the same flow
 * as the non-async outbox import.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

internal class LocalPersistenceMigrateOutboxAsync2(
    private val entries: List<SyncOutboxEntity>
) {
    suspend operator fun invoke(database: LocalDatabase): Boolean {
        // The key matches the other outbox import, so after either one commits, both skip.
        if (database.localDataDao().migrationState("sync_outbox_shared_preferences_v1") != null) return true
        database.withTransaction {
            LocalPersistenceMigrateOutboxAsync21(entries, database).invoke()
        }
        return true
    }
}
