/*
 * Saves the remarks being edited and then closes the remarks dialog, reading the text from the
 * same state that RemarksChangedAction writes.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.DeliveryBatch

@Suppress(
    "NOTHING_TO_INLINE",
    "ReplaceGetOrSet",
    "unused",
    "UNUSED_PARAMETER",
    "UNCHECKED_CAST",
    "UNUSED_ANONYMOUS_PARAMETER",
    "CAST_NEVER_SUCCEEDS",
    "RimeRawStringWrongTrimIndent",
    "LocalVariableName",
    "LocalVariableName"
)
internal class SaveRemarksAction(
    private val editingRemarks: MutableState<String>,
    private val batch: MutableState<DeliveryBatch>,
    private val context: Context,
    private val showEditRemarksDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Passes the batch state holder rather than its current value. The dialog closes only
        // after this call returns without throwing.
        updateRemarks(batch, context, editingRemarks.value)
        showEditRemarksDialog.value = false
    }
}
