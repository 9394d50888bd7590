/*
 * Binds the audit search field to the shared query state. The shown text is read from query, and
 * each edit is written straight back through writeQuery, with a localized placeholder.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

/** 审计搜索输入框 section。 */
internal class AuditSearchFieldItem(
    private val query: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GovernanceSearchField(
            query = readQuery(query),
            onQueryChange = { writeQuery(query, it) },
            placeholder = stringResource(R.string.governance_audit_search),
        )
    }
}
