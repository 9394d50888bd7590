/*
 * Renders the revenue trend section as a lazy list item, using only the chart data of the profit
 * result.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RevenueTrendItem(
    private val profitData: ProfitDataResult
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        RevenueTrendSection(profitData.chartData)
    }
}
