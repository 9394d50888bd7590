/*
 * Function object that turns a delivery batch into a lazy sequence of its items.
 */
package com.caldaria.merchant.data.model

internal object DeliveryBatchItems : (DeliveryBatch) -> Sequence<OrderItem> {
  override fun invoke(it: DeliveryBatch): Sequence<OrderItem> = it.items.asSequence()
}
