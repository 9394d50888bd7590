/*
 * Labels an outbox entry as type and entity id joined by a colon, so type "ORDER" with entity id 7
 * gives "ORDER:7".
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.UnifiedSyncOutbox

internal object SyncEntryLabel : (UnifiedSyncOutbox.Entry) -> Any? {
    override fun invoke(entry: UnifiedSyncOutbox.Entry): Any = entry.type + ":" + entry.entityId
}
