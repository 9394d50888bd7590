/*
 * Copies each edit of the remarks text into shared Compose state. SaveRemarksAction reads this
 * value on save, so unsaved edits exist only here.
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
internal class RemarksChangedAction(
    private val editingRemarks: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        editingRemarks.value = it
    }
}
