/*
 * Click handler whose only effect is setting the photo-dialog flag to true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenPhotoDialogAction(
    private val showPhotoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPhotoDialog.value = true
    }
}
