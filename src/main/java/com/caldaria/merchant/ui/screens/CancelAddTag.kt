/*
 * Closes the add-tag dialog and discards any typed text, so the dialog starts empty when it is
 * reopened.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class CancelAddTag(private val showAddTagDialog: MutableState<Boolean>, private val newTagText: MutableState<String>) : () -> Unit {
    override fun invoke() {
        showAddTagDialog.value = false
        newTagText.value = ""
    }
}
