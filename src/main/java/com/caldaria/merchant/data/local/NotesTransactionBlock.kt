/*
 * Returns an unrun suspend lambda that replaces all stored notes with the given list, each
 * converted to its local entity.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Note

internal fun notesTransactionBlock(
    database: LocalDatabase,
    notes: List<Note>,
    markMigration: Boolean
): suspend () -> Unit = {
    val dao = database.localDataDao()
    dao.clearNotes()
    if (notes.isNotEmpty()) dao.upsertNotes(notes.map { it.toLocalEntity() })
    if (markMigration) {
        // The migration row is written even for an empty list, with sourceCount 0 and the current
        // wall-clock time in milliseconds.
        dao.upsertMigrationState(
            LocalMigrationStateEntity(
                migrationId = "notes_shared_preferences_v1",
                completedAt = System.currentTimeMillis(),
                sourceCount = notes.size
            )
        )
    }
}
