/*
 * Builds the lazy-list item holding the filter row. It offers five fixed keys, takes labels from
 * HealthFilterLabel and counts from the current result, and writes the selection back into the
 * filter state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldaria.merchant.data.api.InventoryHealthResult

/**
 * The select handler is remembered without keys, so it keeps the first filter state it was built
 * with. Counts are rebuilt on every composition and so follow new data.
 */
internal fun HealthFilterItem(
    filter: MutableState<String>,
    data: InventoryHealthResult
): @Composable LazyItemScope.() -> Unit = {
        GovernanceFilterRow(
            selected = currentFilter(filter),
            options = listOf("ALL", "CRITICAL", "WARNING", "INFO", "REPAIRABLE"),
            labelOf = HealthFilterLabel,
            countOf = FilterIssueCount(data),
            onSelect = remember { FilterSelectedHandler(filter) }
        )
}
