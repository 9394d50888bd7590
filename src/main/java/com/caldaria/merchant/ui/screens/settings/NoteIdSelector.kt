/*
 * Maps a note to its id, returned widened to Any?.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.model.Note

private object NoteIdSelector : (Note) -> Any? {
    override fun invoke(note: Note): Any? = note.id
}
