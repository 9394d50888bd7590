/*
 * Sets the shared dialog-visibility flag to true; this action never sets it back to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowAddCustomerDialogAction(
    private val showAddCustomerDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddCustomerDialogState.value = true
    }
}
