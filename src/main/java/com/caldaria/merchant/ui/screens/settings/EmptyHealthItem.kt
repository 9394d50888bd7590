/*
 * Builds the lazy-list item shown when no health issues are listed. It picks between an "inventory
 * healthy" title and a "no filter result" title, and always shows the same success icon and hint.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.InventoryHealthResult

internal fun EmptyHealthItem(
    result: InventoryHealthResult?
): @Composable LazyItemScope.() -> Unit = {
        val healthyIcon = R.drawable.heji_utility_success
        val issues = result?.issues.orEmpty()
        // No issues at all means the inventory is healthy; otherwise only the current filter matched nothing
        val message = if (issues.isEmpty()) {
            // A null result also lands here, because orEmpty turns missing issues into an empty
            // list.
            stringResource(R.string.governance_inventory_healthy)
        } else {
            stringResource(R.string.governance_no_filter_result)
        }
        GovernanceEmptyState(
            iconRes = healthyIcon,
            title = message,
            hint = stringResource(R.string.governance_inventory_healthy_hint)
        )
}
