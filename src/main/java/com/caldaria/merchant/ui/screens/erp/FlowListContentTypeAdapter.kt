/*
 * Adapts a per-flow content-type function to the index-based lookup a lazy list uses.
 */
package com.caldaria.merchant.ui.screens.erp

import com.caldaria.merchant.data.model.erp.DepotItemStockFlow

class FlowListContentTypeAdapter(
    private val contentType: (DepotItemStockFlow) -> Any?,
    private val items: List<DepotItemStockFlow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
