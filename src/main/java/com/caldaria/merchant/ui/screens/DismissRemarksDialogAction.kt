/*
 * Closes the edit-remarks dialog by writing false to the shared Compose state flag, so any
 * composable reading that flag recomposes without the dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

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
internal class DismissRemarksDialogAction(
    private val showEditRemarksDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEditRemarksDialog.value = false
    }
}
