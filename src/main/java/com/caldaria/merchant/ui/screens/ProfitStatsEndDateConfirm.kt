/*
 * Confirm action for an end-date picker: copies the picker's chosen date into shared end-date
 * state and hides the picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
class ProfitStatsEndDateConfirm(
    private val state: DatePickerState,
    private val customEnd: MutableState<Long>,
    private val showEndPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val selectedDateMillis: Long? = state.selectedDateMillis
        // No selection stores 0L rather than null.
        customEnd.value = selectedDateMillis ?: 0L
        showEndPicker.value = false
    }
}
