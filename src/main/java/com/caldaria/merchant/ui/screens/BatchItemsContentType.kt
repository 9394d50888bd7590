/*
 * Adapts a per-batch content-type function to index lookup. The index must lie within items.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.PurchaseBatch

class BatchItemsContentType(private val contentType: Function1<PurchaseBatch, Any?>, private val items: List<PurchaseBatch>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(this.items[index])
}
