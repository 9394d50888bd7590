/*
 * Shows an error card with the given message. Its retry callback passes the shared scope and the
 * loading, allLogs and errorState holders to loadAuditLogs, so a retry works on the same state the
 * screen reads.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.AuditLogItem
import kotlinx.coroutines.CoroutineScope

/** 审计错误卡 section，重试时重新加载日志。 */
internal class AuditErrorItem(
    private val message: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val allLogs: MutableState<List<AuditLogItem>>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GovernanceErrorCard(message = message, onRetry = { loadAuditLogs(scope, loading, allLogs, errorState) })
    }
}
