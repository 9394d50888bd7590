/*
 * Dismisses the date picker by clearing its visibility flag, leaving every date value untouched.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class HideDatePickerAction(
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDatePicker.value = false
    }
}
