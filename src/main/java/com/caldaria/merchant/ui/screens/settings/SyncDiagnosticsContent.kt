/*
 * Lays out the sync diagnostics screen as one padded LazyColumn: health, local counts, optional
 * cloud status and events, notices, a type filter, any sync message, then the outbox queue or an
 * empty card. The caller precomputes values such as visible and the counts, and the MutableState
 * holders go to child items, so the state they share is owned outside this function.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.api.SyncDiagnosticHistory
import com.caldaria.merchant.data.api.UnifiedSyncOutbox

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SyncDiagnosticsContent(
    inner: PaddingValues,
    online: Boolean,
    visible: List<UnifiedSyncOutbox.Entry>,
    pendingCount: Int,
    failedCount: Int,
    entries: MutableState<List<UnifiedSyncOutbox.Entry>>,
    products: Int,
    customers: Int,
    orders: Int,
    cloudHistory: SyncDiagnosticHistory?,
    historyError: String?,
    types: List<String>,
    filter: MutableState<String>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    syncing: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    refreshKey: MutableIntState
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(inner),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 12.dp,
            end = 16.dp,
            bottom = 28.dp
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SyncHealthItem(
                online = online,
                pendingCount = pendingCount,
                failedCount = failedCount,
                entries = entries
            )
        }

        item {
            LocalDataSummaryItem(
                products = products,
                customers = customers,
                orders = orders
            )
        }

        // Cloud items appear only once history is loaded. At most the first 12 events are listed,
        // keyed by event id, so those ids must be unique, because LazyColumn rejects duplicate
        // keys.
        if (cloudHistory != null) {
            item {
                CloudSyncItem(history = cloudHistory)
            }

            if (cloudHistory.events.isNotEmpty()) {
                item { CloudHistoryHeader() }

                items(cloudHistory.events.take(12), key = { it.id }) { event ->
                    CloudSyncEventCard(event = event)
                }
            }
        }

        if (historyError != null) {
            item {
                // The call returns a function, which is invoked at once with this item scope; the
                // filter, error and queue items below are built the same way.
                GovernanceNoticeItem(historyError)(this)
            }
        }

        if (!online) item { OfflineNoticeCard() }

        item { FilterRowItem(types, filter, entries)(this) }
        // Because message.value is read here, setting it to a new message recomposes the list and
        // shows or removes the error item.
        message.value?.let { item { SyncErrorItem(it)(this) } }

        if (visible.isEmpty()) {
            item { EmptyOutboxCard() }
        } else {
            // Each key is the entry's SyncEntryLabel, so two visible entries with the same label
            // would clash. Every row receives the whole list plus its own index.
            items(visible.size, key = { index -> SyncEntryLabel(visible[index]) }) { index ->
                SyncQueueItem(visible, online, scope, syncing, snackbar, message, refreshKey)(this, index)
            }
        }
    }
}
