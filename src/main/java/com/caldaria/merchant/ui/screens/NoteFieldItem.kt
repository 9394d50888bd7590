/*
 * Renders the editable multi-line note field in a list, reading the shared note state and sending
 * each edit back through one remembered NoteChangeHandler.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun LazyItemScope.NoteFieldItem(
    colors: AppColors,
    note: MutableState<String>
) {
    val noteValue by note
    // Remembered without keys, so the callback stays bound to the first state passed in, even if
    // the caller later passes another.
    val onNoteChangeHandler = remember { NoteChangeHandler(note) }
    OutlinedTextField(
        value = noteValue,
        onValueChange = onNoteChangeHandler,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Ghi chú") },
        singleLine = false,
        minLines = 2,
        colors = colors.receiptFieldColors()
    )
}
