/*
 * Maps a restock record to a lazy sequence of its items, so flatMap can walk the items of many
 * records.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.model.RestockRecord

private object RestockRecordItems : (RestockRecord) -> Sequence<RestockItem> {
    override fun invoke(it: RestockRecord) = it.items.asSequence()
}
