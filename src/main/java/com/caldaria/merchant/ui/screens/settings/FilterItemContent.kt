/*
 * Lazy-list item showing the ACTIVE, REVOKED and ALL filter row, bound to the shared filter and
 * devices states. The count and select callables are remembered without keys, so they keep the
 * state objects from the first composition.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.caldaria.merchant.data.api.DeviceSessionItem

@Composable
fun LazyItemScope.FilterItemContent(filter: MutableState<String>, devices: MutableState<List<DeviceSessionItem>>) {
    GovernanceFilterRow(
        selected = filter.value,
        options = listOf("ACTIVE", "REVOKED", "ALL"),
        labelOf = filterLabelFormatter,
        countOf = remember { FilterCountFunction(devices) },
        onSelect = remember { FilterSelectHandler(filter) }
    )
}
