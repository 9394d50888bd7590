/*
 * Renders one entry of a product list by passing the Product at the given index, together with
 * colors, to AlertProductCard; the index must lie within items.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.ui.theme.AppColors

internal class StockReportItemsContent8(
  private val items: List<Product>,
  private val colors: AppColors,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    val product = items[index]
      AlertProductCard(product, colors)
  }
}
