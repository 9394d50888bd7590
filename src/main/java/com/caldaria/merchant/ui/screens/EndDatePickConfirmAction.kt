package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.util.Calendar
import java.util.TimeZone

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class EndDatePickConfirmAction(private val pickerState: DatePickerState, private val endDate: MutableState<Long?>, private val showEndPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // With no selection, the current time is used, so confirming always sets an end date.
        val selected = pickerState.selectedDateMillis
        val millis = selected ?: System.currentTimeMillis()
        // Move to the last millisecond of the selected day so the whole day is included
        val calendar = Calendar.getInstance().apply {
            timeInMillis = millis
            if (selected != null) {
                // The picker reports the selected day as UTC midnight; take that calendar day in the local zone
                val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = selected }
                set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
            }
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }
        // Stored as the exclusive upper bound's previous millisecond.
        endDate.value = calendar.timeInMillis
        showEndPicker.value = false
    }
}
