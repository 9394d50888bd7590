/*
 * Draws the order-stock row at a given index as an OrderStockCard with the shared colors. The
 * index must lie within items, or the lookup throws.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldaria.merchant.ui.theme.AppColors

class OrderStockItemContent(
    private val items: List<OrderStockItem>,
    private val colors: AppColors
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        OrderStockCard(item, colors)
    }
}
