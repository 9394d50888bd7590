/*
 * Sets the shared showLogoutDialog state to true when invoked; nothing here sets it back to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowLogoutDialogAction(
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = true
    }
}
