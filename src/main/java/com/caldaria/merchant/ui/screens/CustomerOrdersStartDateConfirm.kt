/*
 * Confirms the start-date picker: it stores the selection, hides the picker, and sets the filter
 * mode to 3, the value the end-date confirm also sets.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class CustomerOrdersStartDateConfirm(
    private val datePickerState: DatePickerState,
    private val customStartDate: MutableState<Long?>,
    private val showStartPicker: MutableState<Boolean>,
    private val filterMode: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The selection is stored as is, so a null selection clears the start date, and no time of
        // day is set.
        customStartDate.value = datePickerState.selectedDateMillis
        showStartPicker.value = false
        filterMode.value = 3
    }
}
