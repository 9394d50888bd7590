/*
 * Returns an action that replaces stored notes with the given list and marks the migration done,
 * then yields true.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.Note

internal fun replaceNotesAction(
    notes: List<Note>
): suspend (LocalDatabase) -> Boolean = { database ->
    LocalPersistence.replaceNotesInTransaction(
        db = database,
        notes = notes,
        markMigration = true
    )
    true
}
