/*
 * Builds the inventory health screen's lazy list from shared Compose state. The list holds a
 * summary header, optional repair-all and filter rows, a divider and an optional error card. Below
 * them come loading skeletons, an empty state or one card per issue. Taps on cards write back into
 * the passed MutableState holders, which the caller owns and observes to react.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.InventoryHealthIssue
import com.caldaria.merchant.data.api.InventoryHealthResult
import kotlinx.coroutines.CoroutineScope

internal class InventoryHealthListContent(
    private val result: InventoryHealthResult?,
    private val issues: List<InventoryHealthIssue>,
    private val confirmAll: MutableState<Boolean>,
    private val repairing: MutableState<Boolean>,
    private val filter: MutableState<String>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val reservationTitle: String,
    private val reservationDetail: String,
    private val health: MutableState<InventoryHealthResult?>,
    private val expandedId: MutableState<String?>,
    private val confirmRepair: MutableState<InventoryHealthIssue?>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The local copy lets the nullable result smart-cast, so the header rows appear only after
        // a check has returned.
        val checkedAt = result
        if (checkedAt != null) {
            listScope.item { InventoryHealthSummary(result = checkedAt) }
            // Repair-all depends on the issues inside the full result, not on the separately
            // passed issues list.
            if (checkedAt.issues.any { it.canAutoRepair }) {
                listScope.item(content = RepairAllButton(confirmAll, repairing, checkedAt))
            }
            listScope.item(content = HealthFilterItem(filter, checkedAt))
        }

        listScope.item { HorizontalDivider(color = GovernanceLine) }

        val message = error.value
        if (message != null) {
            listScope.item(content = ErrorCardItem(message, scope, loading, reservationTitle, reservationDetail, health, error))
        }

        // Skeletons appear only during a first load; a reload with an existing result keeps
        // showing the issues or the empty state.
        if (loading.value && result == null) {
            listScope.items(count = 4) {
                GovernanceSettingsSkeleton()
            }
        } else if (issues.isEmpty()) {
            listScope.item(content = EmptyHealthItem(result))
        } else {
            listScope.items(
                items = issues,
                key = { it.id },
            ) { issue ->
                InventoryIssueCard(
                    issue = issue,
                    expanded = expandedId.value == issue.id,
                    onToggle = { expandedId.value = if (expandedId.value == issue.id) null else issue.id },
                    onRepair = { confirmRepair.value = issue },
                )
            }
        }
    }
}
