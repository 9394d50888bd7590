/*
 * Keeps the month and day that start the receipt year in Compose state and saves them to private
 * shared preferences. update checks a pair before storing it, and load runs once when the object
 * is first used.
 */
package com.caldaria.merchant.utils

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.caldaria.merchant.CaldaRiaApp
import java.time.MonthDay

object ReceiptYearSettingsStore {
    private const val PREFS = "receipt_year_settings"
    private const val MONTH = "start_month"
    private const val DAY = "start_day"
    /**
     * Readers of current in Compose recompose when update replaces this value.
     */
    private val currentState = mutableStateOf(load())
    val current: ReceiptYearSettings get() = currentState.value

    fun update(month: Int, day: Int) {
        // Bad input throws before state or preferences change; for example (4, 31) fails because
        // MonthDay.of rejects it.
        require(isValid(month, day))
        currentState.value = ReceiptYearSettings(month, day)
        // With no app instance, the new value lasts only in memory.
        CaldaRiaApp.getInstance()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putInt(MONTH, month)
            ?.putInt(DAY, day)
            ?.apply()
    }

    // February 29 is rejected because it does not exist in every year.
    fun isValid(month: Int, day: Int): Boolean = runCatching {
        // Impossible dates throw here, and runCatching turns that into false.
        MonthDay.of(month, day)
        !(month == 2 && day == 29)
    }.getOrDefault(false)

    private fun load(): ReceiptYearSettings {
        val preferences = CaldaRiaApp.getInstance()?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val month = preferences?.getInt(MONTH, 9) ?: 9
        val day = preferences?.getInt(DAY, 15) ?: 15
        // Stored values that fail the check fall back to the ReceiptYearSettings() defaults, not
        // to the 9 and 15 read defaults.
        return if (isValid(month, day)) ReceiptYearSettings(month, day) else ReceiptYearSettings()
    }
}
