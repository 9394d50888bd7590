/*
 * Builds the sync health card from the online state, the pending and failed counts, and the latest
 * attempt time across outbox entries.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.UnifiedSyncOutbox

@Composable
fun LazyItemScope.SyncHealthItem(
    online: Boolean,
    pendingCount: Int,
    failedCount: Int,
    entries: MutableState<List<UnifiedSyncOutbox.Entry>>,
) {
    // A null lastAttemptAt counts as 0L, so entries [null, 500] give 500 and all-null entries give
    // 0. Only an empty list gives null.
    val lastAttempt = entries.value.maxOfOrNull { it.lastAttemptAt ?: 0L }
    SyncHealthCard(online, pendingCount, failedCount, lastAttempt)
}
