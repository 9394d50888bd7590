/*
 * Note-field callback that only stores the typed text; unlike the customer handlers, it clears no
 * selection.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class NoteChangeHandler(
    noteState: MutableState<String>
) : (String) -> Unit {
    private var note by noteState

    override fun invoke(it: String) {
        note = it
    }
}
