/*
 * Moves string-keyed snapshot payloads into the database once, using a migration marker row to
 * skip later runs.
 */
package com.caldaria.merchant.data.local

import androidx.room.withTransaction

internal suspend fun LocalPersistence.migrateSnapshots(database: LocalDatabase, source: Map<String, String>): Boolean {
    val existing = database.localDataDao().migrationState("shared_preferences_snapshots_v1")
    // Marker present: an earlier run committed, so return without reading the source.
    if (existing != null) return true
    val payloads = availableSnapshotPayloads(source)
    database.withTransaction {
        // Snapshots already stored in the database are kept as they are
        payloads.forEach { (key, payload) ->
            if (database.localDataDao().snapshot(key) == null) {
                database.localDataDao().upsertSnapshot(with(LocalPersistence) { payload.toSnapshot(key) })
            }
        }
        // Written in the same transaction as the copies, so a failed copy leaves no marker and the
        // next call retries.
        database.localDataDao().upsertMigrationState(
            LocalMigrationStateEntity(
                migrationId = "shared_preferences_snapshots_v1",
                completedAt = System.currentTimeMillis(),
                sourceCount = payloads.size
            )
        )
    }
    return true
}
