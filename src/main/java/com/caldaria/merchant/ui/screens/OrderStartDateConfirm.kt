/*
 * Confirms the start-date picker by storing its raw selection, closing the picker and switching
 * the order filter to mode 3.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
private class OrderStartDateConfirm(private val dps: DatePickerState, private val orderStartDate: MutableState<Long?>, private val showOrderStartPicker: MutableState<Boolean>, private val orderFilterMode: MutableState<Int>) : () -> Unit {
    override fun invoke() {
                // The value is stored as the picker gives it, at UTC midnight with no local
                // adjustment, and stays null if nothing was picked.
                orderStartDate.value = dps.selectedDateMillis
                showOrderStartPicker.value = false
                orderFilterMode.value = 3
    }
}
