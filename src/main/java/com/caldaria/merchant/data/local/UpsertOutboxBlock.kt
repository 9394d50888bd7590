/*
 * Upserts one outbox entry and marks the outbox migration together inside one Room transaction.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

private class UpsertOutboxBlock(
    private val entry: SyncOutboxEntity
) {
    suspend fun invoke(database: LocalDatabase): Boolean {
        // If either write throws, both writes roll back and true is never returned.
        database.withTransaction {
            database.localDataDao().upsertOutbox(entry)
            LocalPersistence.ensureOutboxMigrationMarked(database, 1)
        }
        return true
    }
}
