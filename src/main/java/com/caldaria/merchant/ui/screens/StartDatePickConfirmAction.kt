/*
 * Confirms the start date picker by storing the chosen day and closing the picker, then opens the
 * end picker if no end date is set yet.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class StartDatePickConfirmAction(private val pickerState: DatePickerState, private val startDate: MutableState<Long?>, private val showStartPicker: MutableState<Boolean>, private val endDate: MutableState<Long?>, private val showEndPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Stored exactly as the picker reports it, null if nothing is selected, with no end-of-day
        // shift.
        startDate.value = pickerState.selectedDateMillis
        showStartPicker.value = false
        // Continue with the end date if none has been chosen yet
        if (endDate.value == null) {
            showEndPicker.value = true
        }
    }
}
