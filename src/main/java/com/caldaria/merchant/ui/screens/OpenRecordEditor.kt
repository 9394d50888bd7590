/*
 * Click handler that sets the shared record-editor flag to true, opening the editor.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class OpenRecordEditor(private val showRecordEditor: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowRecordEditor(showRecordEditor, true)
    }
}
