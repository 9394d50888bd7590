/*
 * Opens the photo dialog by setting the shared Compose flag to true. SubmitPhotosAction clears the
 * same flag after each submit attempt.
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
internal class OpenPhotoDialogAction(
    private val showPhotoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPhotoDialog.value = true
    }
}
