/*
 * Flips a note's pinned flag in NoteRepository by id, then shows a short toast.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.utils.appString

internal class TogglePinAction(
    private val note: Note,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        NoteRepository.togglePinned(note.id)
        // The message is chosen from isPinned on the Note this action holds, read after
        // togglePinned returns.
        Toast.makeText(
            context,
            if (note.isPinned) appString(R.string.auto_l10n_64ca5ea597a7) else appString(R.string.auto_l10n_d7d97038a32a),
            Toast.LENGTH_SHORT
        ).show()
    }
}
