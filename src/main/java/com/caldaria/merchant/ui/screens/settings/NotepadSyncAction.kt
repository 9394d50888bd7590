/*
 * Runs an immediate sync through ApiSyncService.syncNow and returns its result; the CoroutineScope
 * argument is ignored.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.ApiSyncService
import kotlinx.coroutines.CoroutineScope

private class NotepadSyncAction : suspend (CoroutineScope) -> ApiSyncService.SyncResult {
    override suspend fun invoke(scope: CoroutineScope): ApiSyncService.SyncResult =
        ApiSyncService.syncNow()
}
