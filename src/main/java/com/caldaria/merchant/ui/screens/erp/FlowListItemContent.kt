/*
 * Renders one stock-flow row by index, drawing a FlowItemCard with the shared unit label.
 */
package com.caldaria.merchant.ui.screens.erp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldaria.merchant.data.model.erp.DepotItemStockFlow

class FlowListItemContent(
    private val items: List<DepotItemStockFlow>,
    private val unit: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val flow = items[index]
        FlowItemCard(flow, unit)
    }
}
