/*
 * Renders the audit filter chip row over five fixed groups. The selected chip is read from
 * actionFilter, and each tap is written back to it. Each chip's count is computed from allLogs
 * when the row asks for it.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.AuditLogItem

/**
 * 审计 action 分组 filter chip 行 section。
 * chipCount：ALL 用全数量、其它按 group 过滤计数。
 */
internal class AuditFilterRowItem(
    private val actionFilter: MutableState<String>,
    private val allLogs: MutableState<List<AuditLogItem>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GovernanceFilterRow(
            selected = readActionFilter(actionFilter),
            options = listOf("ALL", "CHANGE", "DELETE", "SECURITY", "RECONCILE"),
            labelOf = { group -> auditGroupLabel(group) },
            countOf = { group ->
                if (group == "ALL") {
                    readAuditLogs(allLogs).size
                } else {
                    // Every non-ALL chip scans the whole allLogs list. For example, if actionGroup
                    // gives CHANGE, CHANGE and DELETE, ALL shows 3, CHANGE shows 2, DELETE shows 1
                    // and the rest show 0.
                    readAuditLogs(allLogs).count { actionGroup(it.action) == group }
                }
            },
            onSelect = { writeActionFilter(actionFilter, it) },
        )
    }
}
