/*
 * Confirms the date picker by copying the selected date, in epoch milliseconds, into createdAt,
 * then hides the picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
private class ConfirmDatePickerAction(
    private val datePickerState: DatePickerState,
    private val createdAt: MutableState<Long>,
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val selectedDateMillis = datePickerState.selectedDateMillis
        // If nothing is selected, createdAt keeps its previous value and the picker still closes.
        if (selectedDateMillis != null) createdAt.value = selectedDateMillis
        showDatePicker.value = false
    }
}
