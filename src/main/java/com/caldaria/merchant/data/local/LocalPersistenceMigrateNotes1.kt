/*
 * Imports notes into the Room database once, skipping when the notes migration key is already
 * recorded.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Note

internal class LocalPersistenceMigrateNotes1(
    private val notes: List<Note>
) {
    suspend operator fun invoke(database: LocalDatabase): Boolean {
        if (database.localDataDao().migrationState("notes_shared_preferences_v1") != null) {
            return true
        }
        LocalPersistence.replaceNotesInTransaction(database, notes, markMigration = true)
        // Returns true whether or not any rows were written.
        return true
    }
}
