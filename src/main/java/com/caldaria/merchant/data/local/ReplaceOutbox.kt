/*
 * Replaces the whole sync outbox with the given entries inside one Room transaction.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

suspend fun LocalDatabase.replaceOutbox(entries: List<SyncOutboxEntity>): Boolean =
    withTransaction {
        // Clearing first means entries missing from the list are dropped.
        localDataDao().clearOutbox()
        if (entries.isNotEmpty()) {
            localDataDao().upsertOutbox(entries)
        }
        LocalPersistence.ensureOutboxMigrationMarked(this@replaceOutbox, entries.size)
        true
    }
