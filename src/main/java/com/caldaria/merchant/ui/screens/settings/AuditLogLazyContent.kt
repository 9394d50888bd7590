/*
 * Builds the audit log section of a settings screen as lazy list rows: a header with the total
 * record count, a search field, action filter chips, an optional error banner, and then skeletons,
 * an empty state or the record cards. The caller owns all state. Search text and the action filter
 * go back together through onSearch. The caller is expected to pass the filtered result in logs
 * and the unfiltered set in allLogs. Expansion is tracked by a single expandedId, so at most one
 * card is open at a time.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.AuditLogItem

/**
 * Returns the rows as a LazyListScope lambda rather than emitting them directly, so the caller can
 * place them inside its own LazyColumn next to other items. Every argument is read when the rows
 * are built, so the caller must pass fresh values each time.
 */
@Composable
fun AuditLogLazyContent(
    logs: List<AuditLogItem>,
    allLogs: List<AuditLogItem>,
    query: String,
    action: String,
    error: String?,
    loading: Boolean,
    expandedId: String?,
    onSearch: (String, String) -> Unit,
    onRefresh: () -> Unit,
    onToggleExpanded: (AuditLogItem) -> Unit,
): LazyListScope.() -> Unit = {
                item {
                    SettingsCard {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Icon(Icons.Default.Security, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(28.dp))
                            Column(Modifier.weight(1f)) {
                                Text(stringResource(R.string.governance_log_title), style = MaterialTheme.typography.titleMedium)
                                // Counts allLogs, not logs, so the header keeps showing the full
                                // total while a search or filter is active.
                                Text(stringResource(R.string.governance_log_count, allLogs.size), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
                item {
                    SettingsCard {
                        // Each keystroke sends the new text together with the current action, so
                        // editing the query keeps the chosen filter.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { value ->
                                onSearch(value, action)
                            },
                            label = { Text(stringResource(R.string.governance_search_hint)) },
                            leadingIcon = { Icon(Icons.Default.Search, null) },
                            trailingIcon = {
                                if (query.isNotBlank()) {
                                    // Shown only for a non-blank query. Clearing resets only the
                                    // text and keeps the action filter.
                                    IconButton(onClick = { onSearch("", action) }) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.governance_clear_search)) }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The empty code "" stands for all actions. Each chip gets both the
                        // current action and the current query, so switching the filter can keep
                        // the search text.
                        AuditActionFilterChip(stringResource(R.string.governance_action_all), "", action, query, onSearch)
                        AuditActionFilterChip(stringResource(R.string.governance_action_create), "CREATE", action, query, onSearch)
                        AuditActionFilterChip(stringResource(R.string.governance_action_update), "UPDATE", action, query, onSearch)
                        AuditActionFilterChip(stringResource(R.string.governance_action_delete), "DELETE", action, query, onSearch)
                    }
                }
                if (error != null) {
                    // The banner does not depend on the list state below it. It can appear above
                    // the skeletons, the empty state or the records. Retry calls onRefresh.
                    item {
                        Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.medium, modifier = Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.ErrorOutline, null, tint = MaterialTheme.colorScheme.error)
                                Spacer(Modifier.width(8.dp))
                                Text(error, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f))
                                TextButton(onClick = onRefresh) { Text(stringResource(R.string.governance_retry)) }
                            }
                        }
                    }
                }
                if (loading && allLogs.isEmpty()) {
                    // Placeholders appear only on a first load with no records at all. If allLogs
                    // already has entries, a reload keeps showing them instead.
                    items(count = 4) { index -> AuditSkeletonCard(index) }
                } else if (logs.isEmpty()) {
                    item {
                        SettingsCard {
                            // The texts depend on allLogs. If it is empty, the nothing-recorded
                            // messages show. Otherwise the filter matched nothing: for example, 10
                            // records with a DELETE filter matching none give the no-match title
                            // and hint.
                            EmptyStateBlock(if (allLogs.isEmpty()) stringResource(R.string.governance_empty_title) else stringResource(R.string.governance_empty_match), if (allLogs.isEmpty()) stringResource(R.string.governance_empty_hint) else stringResource(R.string.governance_empty_match_hint))
                        }
                    }
                } else {
                    // Keying by id keeps each card's identity stable when the filter changes. Ids
                    // must be unique within logs, because Compose rejects duplicate keys in one
                    // list.
                    items(
                        items = logs,
                        key = { item -> item.id },
                    ) { item ->
                        AuditRecordCard(item, expandedId == item.id) { onToggleExpanded(item) }
                    }
                }
}
