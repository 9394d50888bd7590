/*
 * Confirms the end-date picker by storing the last second of the chosen day in local time, then
 * closing the picker and switching the order filter mode to 3.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import java.util.Calendar
import java.util.TimeZone

@OptIn(ExperimentalMaterial3Api::class)
private class OrderEndDateConfirm(private val dps: DatePickerState, private val orderEndDate: MutableState<Long?>, private val showOrderEndPicker: MutableState<Boolean>, private val orderFilterMode: MutableState<Int>) : () -> Unit {
    override fun invoke() {
                // Adjust end date to end of day
                val cal = Calendar.getInstance()
                // With no selection, the let block below is skipped and the current time is used,
                // so the range ends at 23:59:59 today.
                cal.timeInMillis = dps.selectedDateMillis ?: System.currentTimeMillis()
                // The picker reports the chosen day at UTC midnight; keep that calendar day locally.
                dps.selectedDateMillis?.let {
                    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    utc.timeInMillis = it
                    // For example, picking day 5 yields UTC midnight, which in a zone five hours
                    // behind UTC is 19:00 on day 4; copying the UTC fields keeps day 5.
                    cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
                }
                cal.set(Calendar.HOUR_OF_DAY, 23)
                cal.set(Calendar.MINUTE, 59)
                cal.set(Calendar.SECOND, 59)
                orderEndDate.value = cal.timeInMillis
                showOrderEndPicker.value = false
                orderFilterMode.value = 3
    }
}
