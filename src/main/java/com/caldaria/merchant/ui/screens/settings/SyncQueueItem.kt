/*
 * Renders the outbox entry at a list index as a sync queue card and wires its sync action to a
 * diagnostics sync over shared screen state.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.UnifiedSyncOutbox
import kotlinx.coroutines.CoroutineScope

class SyncQueueItem(
    private val items: List<UnifiedSyncOutbox.Entry>,
    private val online: Boolean,
    private val scope: CoroutineScope,
    private val syncing: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val message: MutableState<String?>,
    private val refreshKey: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index is read against the list captured at construction, so it must stay within that
        // list's bounds.
        val entry = items[index]
        // The sync action passes the caller's coroutine scope and state holders to syncDiagnostics
        // unchanged and does not pass this entry.
        SyncQueueCard(
            entry = entry,
            online = online,
            onSyncNow = { syncDiagnostics(scope, syncing, snackbar, message, refreshKey) },
        )
    }
}
