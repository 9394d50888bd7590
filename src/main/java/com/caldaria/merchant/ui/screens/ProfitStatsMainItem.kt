/*
 * Shows the main stats card as a lazy list item, wrapped in a reveal driven by the caller's
 * isLoaded flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProfitStatsMainItem(
    private val isLoaded: MutableState<Boolean>,
    private val profitData: ProfitDataResult,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        ProfitSectionReveal(isLoaded.value, 0) {
            MainStatsCard(profitData)
        }
    }
}
