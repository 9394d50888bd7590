/*
 * Renders a lazy-list row of filter options, labelling each type, counting its queued outbox
 * entries and writing the chosen type back into the shared filter state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldaria.merchant.data.api.UnifiedSyncOutbox

internal class FilterRowItem(
    private val types: List<String>,
    private val filter: MutableState<String>,
    private val entries: MutableState<List<UnifiedSyncOutbox.Entry>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading filter.value during composition subscribes this item to it, so a new selection
        // recomposes the row.
        val selected = filter.value
        val typeList = types
        // "ALL" counts every queued entry, any other type only its own entries
        val countProvider = remember {
            { type: String ->
                if (type == "ALL") entries.value.size else entries.value.count { it.type == type }
            }
        }
        // Both lambdas are remembered once but read state only when called, so counts and
        // selection stay current without new lambda instances.
        val onSelect = remember { { value: String -> filter.value = value } }
        GovernanceFilterRow(
            selected = selected,
            options = typeList,
            labelOf = { syncTypeLabel(it) },
            countOf = countProvider,
            onSelect = onSelect,
        )
    }
}
