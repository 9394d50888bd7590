/*
 * Closes the start date picker, leaving the stored start time unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class StartDatePickerDismiss(
    private val showStartPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStartPicker.value = false
    }
}
