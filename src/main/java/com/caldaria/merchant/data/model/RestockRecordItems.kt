/*
 * Function object that turns a restock record into a lazy sequence of its items.
 */
package com.caldaria.merchant.data.model

internal object RestockRecordItems : (RestockRecord) -> Sequence<RestockItem> {
  override fun invoke(it: RestockRecord): Sequence<RestockItem> = it.items.asSequence()
}
