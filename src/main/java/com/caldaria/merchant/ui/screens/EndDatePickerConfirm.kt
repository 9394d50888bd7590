/*
 * Stores the confirmed end date as exclusive epoch millis, then hides the end picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.util.TimeZone

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class EndDatePickerConfirm(
    private val state: DatePickerState,
    private val customEndMs: MutableState<Long>,
    private val showEndPicker: MutableState<Boolean>
) : () -> Unit {
    /**
     * Subtracting the local offset turns the picker's UTC midnight into local midnight, two hours
     * earlier at UTC+2; with no selection the end becomes 86400000.
     */
    override fun invoke() {
        // End is exclusive: one day past the selected date
        customEndMs.value = (state.selectedDateMillis?.let { it - TimeZone.getDefault().getOffset(it) } ?: 0L) + 86400000L
        showEndPicker.value = false
    }
}
