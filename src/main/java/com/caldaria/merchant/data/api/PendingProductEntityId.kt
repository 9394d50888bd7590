/*
 * Maps an outbox entry to its entityId string, for example as a mapping step over entries.
 */
package com.caldaria.merchant.data.api

object PendingProductEntityId : Function1<UnifiedSyncOutbox.Entry, String> {
    override fun invoke(it: UnifiedSyncOutbox.Entry): String = it.entityId
}
