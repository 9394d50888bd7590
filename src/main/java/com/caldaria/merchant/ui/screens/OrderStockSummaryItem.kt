/*
 * Draws the order-stock summary row from a pending product count and pending quantity fixed at
 * construction. New totals therefore need a new instance before the card shows them.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldaria.merchant.ui.theme.AppColors

class OrderStockSummaryItem(
    private val totalPendingProducts: Int,
    private val totalPendingQuantity: Double,
    private val colors: AppColors
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OrderStockSummaryCard(totalPendingProducts, totalPendingQuantity, colors)
    }
}
