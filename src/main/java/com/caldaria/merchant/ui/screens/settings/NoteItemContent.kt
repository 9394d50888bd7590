/*
 * Renders one note row in a lazy list. It looks up the note by index, builds edit, pin and delete
 * actions over the shared state, and passes them to NoteCard. The scope argument is not read.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldaria.merchant.data.model.Note

internal class NoteItemContent(
    private val items: List<Note>,
    private val editingNote: MutableState<Note?>,
    private val showEditor: MutableState<Boolean>,
    private val context: Context,
    private val deletingNote: MutableState<Note?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or the list lookup throws.
        val note = items[index]
        // Keyed on note, so the action is rebuilt only when the note at this index is no longer
        // equal to the remembered one.
        val noteEdit = remember(note) { EditNoteAction(note, editingNote, showEditor) }
        // Not remembered, so a new TogglePinAction is built on every recomposition.
        val noteTogglePin = TogglePinAction(note, context)
        val noteDeleteRequest = remember(note) { DeleteRequestAction(note, deletingNote) }
        NoteCard(
            note = note,
            onClick = noteEdit,
            onPinClick = noteTogglePin,
            onDeleteClick = noteDeleteRequest
        )
    }
}
