package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.util.Calendar
import java.util.TimeZone

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class CustomerOrdersEndDateConfirm(
    private val datePickerState: DatePickerState,
    private val customEndDate: MutableState<Long?>,
    private val showEndPicker: MutableState<Boolean>,
    private val filterMode: MutableState<Int>,
) : () -> Unit {
    /**
     * Unlike the start-date confirm, a null selection never stores null here; it falls back to the
     * current time.
     */
    override fun invoke() {
        val calendar = Calendar.getInstance()
        val selectedMillis = datePickerState.selectedDateMillis
        if (selectedMillis != null) {
            // The picker reports the chosen day as midnight UTC; take its date in UTC.
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            utc.timeInMillis = selectedMillis
            calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
            calendar.set(Calendar.MILLISECOND, 0)
        }
        // Move the end date to the last second of the selected day
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        // Hours, minutes and seconds are set in the device's default time zone.
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        customEndDate.value = calendar.timeInMillis
        showEndPicker.value = false
        // Same value the start-date confirm sets.
        filterMode.value = 3
    }
}
