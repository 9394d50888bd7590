package com.caldaria.merchant.data.local

/**
 * An empty note list still reports migrated when the marker row exists.
 */
internal fun LocalPersistence.readNoteData(database: LocalDatabase): LocalPersistence.NoteData =
    LocalPersistence.NoteData(
        migrated = database.localDataDao().migrationState("notes_shared_preferences_v1") != null,
        notes = database.localDataDao().allNotes().map { note -> note.toModel() }
    )
