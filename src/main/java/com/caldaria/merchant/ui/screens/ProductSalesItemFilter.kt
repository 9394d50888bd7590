/*
 * Matches order lines by product id, with exact, case-sensitive string equality.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.OrderItem

internal class ProductSalesItemFilter(private val productId: String) : (OrderItem) -> Boolean {
    override fun invoke(item: OrderItem): Boolean = item.productId == productId
}
