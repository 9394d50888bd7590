/*
 * Clears the shared deletingNote state to null, undoing DeleteRequestAction without deleting
 * anything.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Note

private class ClearDeletingAction(
    private val deletingNote: MutableState<Note?>,
) : () -> Unit {
    override fun invoke() {
        deletingNote.value = null
    }
}
