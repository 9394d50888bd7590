/*
 * Predicate that is true only for outbox entries whose type is exactly, case-sensitively,
 * "PRODUCT".
 */
package com.caldaria.merchant.data.api

object IsPendingProductEntry : Function1<UnifiedSyncOutbox.Entry, Boolean> {
    override fun invoke(it: UnifiedSyncOutbox.Entry): Boolean = it.type == "PRODUCT"
}
