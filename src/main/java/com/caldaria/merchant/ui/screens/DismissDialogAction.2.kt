/*
 * Closes the result dialog by setting its shared visibility flag to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissDialogAction(
    private val showDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDialog.value = false
    }
}
