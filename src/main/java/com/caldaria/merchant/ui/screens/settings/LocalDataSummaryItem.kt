/*
 * Shows the given product, customer and order counts as a lazy list item.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.LocalDataSummaryItem(products: Int, customers: Int, orders: Int) {
    LocalDataSummary(products, customers, orders)
}
