/*
 * A callable that sets the shared logout dialog flag to true. Calling it again leaves the flag
 * true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowLogoutDialog(
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = true
    }
}
