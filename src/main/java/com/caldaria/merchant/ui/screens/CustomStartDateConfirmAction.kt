/*
 * Closes the custom start-date picker after copying the picker's current selection into
 * tempStartDate, where null means no date was chosen; it is used as a no-argument callback.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class CustomStartDateConfirmAction(
    private val dps: DatePickerState,
    private val tempStartDate: MutableState<Long?>,
    private val showCustomStartPicker: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The selection is copied before the picker is hidden, so the new date is already in state
        // when the dialog goes away.
        tempStartDate.value = dps.selectedDateMillis
        showCustomStartPicker.value = false
    }
}
