/*
 * Callback that only sets the time-filter dialog flag to true when invoked.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowTimeFilterDialogAction(
    private val showTimeFilterDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTimeFilterDialog.value = true
    }
}
