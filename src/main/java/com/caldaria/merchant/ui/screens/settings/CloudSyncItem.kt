/*
 * Hosts the cloud sync summary for a history inside a lazy list item.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.caldaria.merchant.data.api.SyncDiagnosticHistory

@Composable
fun LazyItemScope.CloudSyncItem(history: SyncDiagnosticHistory) {
    CloudSyncSummary(history)
}
