/*
 * Marks a note as pending deletion by storing it in the shared deletingNote state; nothing is
 * removed yet.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Note

internal class DeleteRequestAction(
    private val note: Note,
    private val deletingNote: MutableState<Note?>,
) : () -> Unit {
    override fun invoke() {
        deletingNote.value = note
    }
}
