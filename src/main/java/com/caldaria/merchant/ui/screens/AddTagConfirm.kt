/*
 * Confirms the add-tag dialog by appending the trimmed entry to the edited tags, then clearing the
 * input and closing the dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class AddTagConfirm(private val newTagText: MutableState<String>, private val editedTags: MutableState<List<String>>, private val showAddTagDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Empty or whitespace-only input is ignored, so the dialog stays open with its text.
        if (newTagText.value.isNotBlank()) {
            editedTags.value = editedTags.value + newTagText.value.trim()
            newTagText.value = ""
            showAddTagDialog.value = false
        }
    }
}
