package com.caldaria.merchant.data.local

/**
 * An empty note list still reports migrationCompleted when the marker row exists.
 */
internal fun LocalPersistence.readNoteData(database: LocalDatabase): LocalPersistence.NoteData =
    LocalPersistence.NoteData(
        migrationCompleted = database.localDataDao().migrationState("notes_shared_preferences_v1") != null,
        records = database.localDataDao().allNotes().map { note -> note.toModel() }
    )
