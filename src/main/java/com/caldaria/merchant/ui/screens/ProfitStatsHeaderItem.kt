/*
 * Builds the profit header as a lazy list item. Each time range the user chooses is written
 * straight into state the caller owns.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class ProfitStatsHeaderItem(
    private val timeRangeOptions: List<TimeRangeOption>,
    private val onBack: (() -> Unit)?,
    private val selectedTimeRange: MutableState<String>,
    private val navController: NavController?,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        ProfitHeader(
            selectedRange = selectedTimeRange.value,
            options = timeRangeOptions,
            onRangeSelected = { selectedTimeRange.value = it },
            onBack = onBack ?: { navController?.popBackStack(); Unit }
        )
    }
}
