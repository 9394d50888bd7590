/*
 * Hides the success dialog by clearing its flag, then pops one back-stack entry, skipping
 * navigation when no NavController is given.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

private class DismissSuccessAction(
    private val navController: NavController?,
    private val showSuccessDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSuccessDialog.value = false
        navController?.popBackStack()
    }
}
