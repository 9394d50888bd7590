/*
 * Shows the shop's audit log as one lazy list: summary, search field, action filter, an optional
 * error row, then the records. The logs are loaded once into state holders that this screen shares
 * with the item helpers and the error row. The visible list is re-derived from all logs, the query
 * and the action group on every recomposition. While the first load is still empty, skeleton cards
 * stand in for the records. Only one record can be expanded at a time.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.AuditLogItem
import com.caldaria.merchant.utils.appString

/** The shop's operation log: searched by text, filtered by action group, one record open at a time. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuditLogScreen(navController: NavController) {
    // This scope is tied to the composition. It is passed to the loader and to the error row,
    // which receives the same loading, logs and error holders.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val allLogs = remember { mutableStateOf<List<AuditLogItem>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    // The value "ALL" means no action-group filter and must match the check in filterAuditLogs.
    val actionFilter = remember { mutableStateOf("ALL") }
    val expandedId = remember { mutableStateOf<String?>(null) }

    // With the Unit key, this runs once each time the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) { loadAuditLogs(scope, loading, allLogs, error) }

    // Not remembered, so it is recomputed on every recomposition at a cost proportional to the
    // number of logs.
    val logs = filterAuditLogs(allLogs.value, query.value, actionFilter.value)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(appString(R.string.governance_log_title)) },
                navigationIcon = { IconButton(onClick = PopBackAction(navController)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, appString(R.string.back)) } },
            )
        },
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { with(AuditSummaryCardItem(allLogs)) { Content() } }
            item { with(AuditSearchFieldItem(query)) { Content() } }
            item { with(AuditFilterRowItem(actionFilter, allLogs)) { Content() } }
            error.value?.let { message -> item { with(AuditErrorItem(message, scope, loading, allLogs, error)) { Content() } } }
            // The skeletons appear only while loading with nothing loaded yet. A reload over
            // existing logs keeps showing them.
            if (loading.value && allLogs.value.isEmpty()) {
                items(4) { index -> AuditSkeletonCard(index) }
            } else if (logs.isEmpty()) {
                item { with(AuditEmptyItem(allLogs)) { Content() } }
            } else {
                // Log ids serve as keys and must be unique. expandedId holds one id, so opening a
                // record replaces the previous one.
                items(logs, key = AuditLogItemKey, contentType = AuditLogNoContentType) { log ->
                    AuditRecordCard(log, expandedId.value == log.id, AuditLogToggleAction(log, expandedId))
                }
            }
        }
    }
}

/** Logs matching the search text (summary, entity, operator or action) and the chosen action group. */
internal fun filterAuditLogs(logs: List<AuditLogItem>, query: String, group: String): List<AuditLogItem> {
    // The query is trimmed first, so a query of only spaces matches every log. Matching is a
    // case-insensitive substring test on any of the four fields, and it is combined with an exact
    // match of actionGroup(log.action) against the group.
    val text = query.trim()
    return logs.filter { log ->
        (group == "ALL" || actionGroup(log.action) == group) &&
            (text.isEmpty() || listOf(log.summary, log.entityName, log.operatorName, log.action).any { it.contains(text, ignoreCase = true) })
    }
}
