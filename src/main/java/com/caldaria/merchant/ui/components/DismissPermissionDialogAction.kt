/*
 * Closes the permission dialog by setting its visibility state to false.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

private class DismissPermissionDialogAction(
    private val showPermissionDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPermissionDialog.value = false
    }
}
