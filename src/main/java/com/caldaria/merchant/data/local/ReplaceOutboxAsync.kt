/*
 * Replaces the sync outbox with the given entries in one Room transaction, using the same steps as
 * replaceOutbox.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

suspend fun LocalDatabase.replaceOutboxAsync(entries: List<SyncOutboxEntity>): Boolean =
    withTransaction {
        localDataDao().clearOutbox()
        // An empty list leaves the outbox empty.
        if (entries.isNotEmpty()) {
            localDataDao().upsertOutbox(entries)
        }
        LocalPersistence.ensureOutboxMigrationMarked(this@replaceOutboxAsync, entries.size)
        true
    }
