/*
 * Writes one outbox entry and marks the outbox migration inside a single Room transaction.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

private class UpsertOutboxAsyncBlock(
    private val entry: SyncOutboxEntity
) {
    suspend fun invoke(database: LocalDatabase): Boolean {
        database.withTransaction {
            database.localDataDao().upsertOutbox(entry)
            LocalPersistence.ensureOutboxMigrationMarked(database, 1)
        }
        // This line runs only after the transaction commits, because any failure propagates
        // instead.
        return true
    }
}
