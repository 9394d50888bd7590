/*
 * Decides which orders count toward product sales: every status except cancelled and returned
 * passes, so it can be used directly as a filter predicate.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus

internal object ProductSalesActiveFilter : (Order) -> Boolean {
    override fun invoke(order: Order): Boolean =
        order.status != OrderStatus.CANCELLED && order.status != OrderStatus.RETURNED
}
