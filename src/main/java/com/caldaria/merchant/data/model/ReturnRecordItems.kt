/*
 * Function object that turns a return record into a lazy sequence of its items.
 */
package com.caldaria.merchant.data.model

internal object ReturnRecordItems : (ReturnRecord) -> Sequence<ReturnItem> {
  override fun invoke(it: ReturnRecord): Sequence<ReturnItem> = it.items.asSequence()
}
