/*
 * Closes the end date picker without changing the stored end time.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class EndDatePickerDismiss(
    private val showEndPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEndPicker.value = false
    }
}
