package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Note

/**
 * Has no transaction of its own, so the caller must wrap it for the clear and insert to apply
 * together.
 */
internal fun notesTransactionBlock(
    database: LocalDatabase,
    notes: List<Note>,
    markMigration: Boolean
): suspend () -> Unit = {
    val dao = database.localDataDao()
    dao.clearNotes()
    if (notes.isNotEmpty()) dao.upsertNotes(notes.map { it.toLocalEntity() })
    if (markMigration) {
        dao.upsertMigrationState(
            LocalMigrationStateEntity(
                key = "notes_shared_preferences_v1",
                migratedAt = System.currentTimeMillis(),
                itemCount = notes.size
            )
        )
    }
}
