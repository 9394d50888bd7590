/*
 * Confirm action for a start-date picker: stores the picker's chosen date in shared start-date
 * state, then closes the picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
class ProfitStatsStartDateConfirm(
    private val state: DatePickerState,
    private val customStart: MutableState<Long>,
    private val showStartPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val selectedDateMillis: Long? = state.selectedDateMillis
        // A cleared selection becomes 0L, never null.
        customStart.value = selectedDateMillis ?: 0L
        showStartPicker.value = false
    }
}
