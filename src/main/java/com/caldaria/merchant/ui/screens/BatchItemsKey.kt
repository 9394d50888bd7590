/*
 * Adapts a per-batch key function to index lookup. The index must be within items.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.PurchaseBatch

class BatchItemsKey(private val key: Function1<PurchaseBatch, Any?>, private val items: List<PurchaseBatch>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(this.items[index])
}
