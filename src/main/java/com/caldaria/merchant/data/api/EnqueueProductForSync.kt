package com.caldaria.merchant.data.api

private suspend fun enqueueProductForSync() {
    // Runs the pending-sync flush immediately; nothing is recorded for later here.
    ApiSyncService.flushPendingProductSyncs()
}
