/*
 * Stores the confirmed start date as local-midnight epoch millis, then hides the start picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.util.TimeZone

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class StartDatePickerConfirm(
    private val state: DatePickerState,
    private val customStartMs: MutableState<Long>,
    private val showStartPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The picker gives UTC midnight; subtracting the local offset yields local midnight, and
        // no selection stores 0.
        customStartMs.value = state.selectedDateMillis?.let { it - TimeZone.getDefault().getOffset(it) } ?: 0L
        showStartPicker.value = false
    }
}
