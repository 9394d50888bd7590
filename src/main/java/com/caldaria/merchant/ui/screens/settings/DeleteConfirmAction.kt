/*
 * Carries out a pending delete: it removes the note from NoteRepository by id, clears the shared
 * deletingNote state and shows a short toast.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.utils.appString

private class DeleteConfirmAction(
    private val note: Note,
    private val context: Context,
    private val deletingNote: MutableState<Note?>,
) : () -> Unit {
    override fun invoke() {
        NoteRepository.deleteNote(note.id)
        // Cleared only after deleteNote returns, so a delete that throws leaves the request
        // pending.
        deletingNote.value = null
        Toast.makeText(
            context,
            appString(R.string.auto_l10n_091989ee49fa),
            Toast.LENGTH_SHORT
        ).show()
    }
}
