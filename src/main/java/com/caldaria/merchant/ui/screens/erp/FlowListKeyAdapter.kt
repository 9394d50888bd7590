/*
 * Turns a per-flow key function into an index-based key lookup over a fixed list.
 */
package com.caldaria.merchant.ui.screens.erp

import com.caldaria.merchant.data.model.erp.DepotItemStockFlow

class FlowListKeyAdapter(
    private val key: (DepotItemStockFlow) -> Any,
    private val items: List<DepotItemStockFlow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
