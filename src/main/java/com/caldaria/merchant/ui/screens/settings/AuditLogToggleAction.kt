/*
 * Click handler that toggles expansion. Clicking the expanded log sets expandedId to null, and
 * clicking any other log replaces it, so at most one log is expanded.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.AuditLogItem

/** 日志项单击动作（折叠切换）。 */
internal class AuditLogToggleAction(
    private val log: AuditLogItem,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        writeExpandedId(expandedId, if (readExpandedId(expandedId) == log.id) null else log.id)
    }
}
