/*
 * Shows the custom date range as a lazy list item. It reads the start and end times from state the
 * caller owns and never writes them. It only sets the flag that opens the start or end picker.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfitStatsDateRangeItem(
    private val customStartMs: MutableState<Long>,
    private val customEndMs: MutableState<Long>,
    private val showStartPicker: MutableState<Boolean>,
    private val showEndPicker: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        CustomDateRangePicker(
            startDateMs = customStartMs.value,
            endDateMs = customEndMs.value,
            onStartDateClick = { showStartPicker.value = true },
            onEndDateClick = { showEndPicker.value = true }
        )
    }
}
