/*
 * A callable that sets the shared change-password dialog flag to true. Calling it again leaves the
 * flag true.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowChangePasswordDialog(
    private val showChangePasswordDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showChangePasswordDialog.value = true
    }
}
