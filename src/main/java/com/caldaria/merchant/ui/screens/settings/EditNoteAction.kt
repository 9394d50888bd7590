/*
 * Opens the editor for a note by storing it in editingNote and then setting showEditor to true.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Note

internal class EditNoteAction(
    private val note: Note,
    private val editingNote: MutableState<Note?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingNote.value = note
        showEditor.value = true
    }
}
