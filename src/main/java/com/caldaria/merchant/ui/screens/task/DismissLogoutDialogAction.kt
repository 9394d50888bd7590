/*
 * Callback that hides the logout dialog by setting its visibility flag to false.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

private class DismissLogoutDialogAction(
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showLogoutDialog.value = false
    }
}
