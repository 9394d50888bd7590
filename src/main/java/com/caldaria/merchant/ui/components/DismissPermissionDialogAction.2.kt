package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private class DismissPermissionDialogAction(
    private val showPermissionDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only closes the dialog. It does not open settings or ask again.
     */
    override fun invoke() {
        showPermissionDialog.value = false
    }
}
