/*
 * Saves the date picker's current choice as the pending custom end date, set to the last second of
 * that local calendar day, and then closes the end picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.util.Calendar
import java.util.TimeZone

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal class SelectEndOfDayAction(
    private val dps: DatePickerState,
    private val tempEndDate: MutableState<Long?>,
    private val showCustomEndPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // The end date covers the whole selected day, up to 23:59:59.
    val cal = Calendar.getInstance()
    val picked = dps.selectedDateMillis
    if (picked != null) {
      // The picker's millis mark UTC midnight, so the date fields are read in UTC and copied onto
      // the local calendar. Read in local time west of UTC, they would give the previous day.
      val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
      utc.timeInMillis = picked
      cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
    } else {
      // When nothing is picked, today's local date is used.
      cal.timeInMillis = System.currentTimeMillis()
    }
    cal.set(Calendar.HOUR_OF_DAY, 23)
    cal.set(Calendar.MINUTE, 59)
    cal.set(Calendar.SECOND, 59)
    tempEndDate.value = cal.timeInMillis
    showCustomEndPicker.value = false
  }
}
