/*
 * Runs the outbox import in one Room transaction, so the entries and their migration row commit or
 * roll back together.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

internal class LocalPersistenceMigrateOutbox1(
    private val entries: List<SyncOutboxEntity>
) {
    suspend operator fun invoke(database: LocalDatabase): Boolean {
        // The async import uses the same key, so once either import commits, both skip.
        if (database.localDataDao().migrationState("sync_outbox_shared_preferences_v1") != null) return true
        database.withTransaction {
            LocalPersistenceMigrateOutbox11(entries, database).invoke()
        }
        return true
    }
}
