/*
 * Suspends on ApiSyncService.syncNow and returns its SyncResult unchanged.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.ApiSyncService

private suspend fun syncNowResult() : ApiSyncService.SyncResult {
    val synced = ApiSyncService.syncNow()

    return synced
}
