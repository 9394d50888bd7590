/*
 * Renders the audit empty-state section with a search icon and a fixed hint; only the title
 * changes, based on the shared allLogs state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.AuditLogItem

/** 审计空态 section（无日志 vs 过滤后空）。 */
internal class AuditEmptyItem(
    private val allLogs: MutableState<List<AuditLogItem>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GovernanceEmptyState(
            iconRes = R.drawable.heji_utility_search,
            title = stringResource(
                if (readAuditLogs(allLogs).isEmpty()) R.string.governance_audit_empty
                else R.string.governance_no_filter_result,
            ),
            hint = stringResource(R.string.governance_audit_empty_hint),
        )
    }
}
