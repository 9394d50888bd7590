/*
 * Renders the audit summary card from the current allLogs list. The list is read once each time
 * this item composes and is passed whole to AuditSummaryCard.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.AuditLogItem

/** 审计摘要卡 section。 */
internal class AuditSummaryCardItem(
    private val allLogs: MutableState<List<AuditLogItem>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        AuditSummaryCard(allLogs = readAuditLogs(allLogs))
    }
}
