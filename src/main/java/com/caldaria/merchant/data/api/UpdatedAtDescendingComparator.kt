/*
 * Supplies a Comparator over outbox entries keyed only on updatedAt.
 */
package com.caldaria.merchant.data.api

// Orders entries newest first by updatedAt.
internal class UpdatedAtDescendingComparator : Comparator<UnifiedSyncOutbox.Entry> {
    override fun compare(left: UnifiedSyncOutbox.Entry, right: UnifiedSyncOutbox.Entry): Int {
        // Swapped arguments reverse the order, so 5 sorts before 3.
        return compareValues(right.updatedAt, left.updatedAt)
    }
}
