package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldaria.merchant.data.api.InventoryHealthResult

private class HealthFilterItem(
    private val filter: MutableState<String>,
    private val data: InventoryHealthResult
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        GovernanceFilterRow(
            selected = currentFilter(filter),
            filters = listOf("ALL", "CRITICAL", "WARNING", "INFO", "REPAIRABLE"),
            label = HealthFilterLabel,
            countFor = FilterIssueCount(data),
            onSelected = remember { FilterSelectedHandler(filter) }
        )
    }
}
